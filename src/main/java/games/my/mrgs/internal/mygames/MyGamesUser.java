/*
 * Reads a MyGames user from a Parcel, keeping only the user id string. writeToParcel writes that
 * same single string, so reading back what it wrote gives the same id.
 */
package games.my.mrgs.internal.mygames;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The MyGames user stored by the MyGames authentication plugin. Only its id is read here.
 */
class MyGamesUser implements Parcelable {

    String userId;

    MyGamesUser(Parcel in) {
        // The read must match what writeToParcel writes; adding a field means adding it at the
        // same place in both.
        userId = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
    }

    /**
     * Android needs this static CREATOR field to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<MyGamesUser> CREATOR = new Parcelable.Creator<MyGamesUser>() {
        @Override
        public MyGamesUser createFromParcel(Parcel in) {
            return new MyGamesUser(in);
        }

        @Override
        public MyGamesUser[] newArray(int size) {
            return new MyGamesUser[size];
        }
    };
}
