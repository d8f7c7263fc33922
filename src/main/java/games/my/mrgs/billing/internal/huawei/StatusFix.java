/*
 * Copies the status code, message, intent and PendingIntent out of a Huawei Status into a
 * Parcelable Result. This lets the purchase resolution travel as an Intent extra to the proxy
 * activity and survive saved instance state. startResolutionForResult launches the PendingIntent
 * if there is one and otherwise the plain intent.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.internal.MRGSReflection;

public final class StatusFix extends Result implements Parcelable {

  public static final Creator<StatusFix> CREATOR = new Creator<StatusFix>() {
    @Override
    public StatusFix createFromParcel(Parcel in) {
      return new StatusFix(in);
    }

    @Override
    public StatusFix[] newArray(int size) {
      return new StatusFix[size];
    }
  };

  private int statusCode;
  private String statusMessage;
  private Intent intent;
  private PendingIntent pendingIntent;

  public StatusFix(Status status) {
    statusCode = status.getStatusCode();
    statusMessage = status.getStatusMessage();
    // The intent is read from the Status field by reflection
    intent = (Intent) MRGSReflection.getField(status, "intent");
    pendingIntent = status.getResolution();
  }

  /**
   * Fields are read in the same order writeToParcel writes them (code, message, intent,
   * PendingIntent); changing either order without the other corrupts the restored object.
   */
  protected StatusFix(Parcel in) {
    statusCode = in.readInt();
    statusMessage = in.readString();
    intent = in.readParcelable(Intent.class.getClassLoader());
    pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public boolean hasResolution() {
    return pendingIntent != null || intent != null;
  }

  /**
   * If neither a PendingIntent nor an intent is present, the method returns without starting
   * anything and throws nothing.
   */
  public void startResolutionForResult(Activity activity, int requestCode)
          throws IntentSender.SendIntentException {
    if (hasResolution()) {
      if (pendingIntent != null) {
        // Launched through its IntentSender with no fill-in intent and zero flags; a
        // SendIntentException propagates to the caller, which reports the failure.
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
      } else {
        activity.startActivityForResult(intent, requestCode);
      }
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(statusCode);
    dest.writeString(statusMessage);
    dest.writeParcelable(intent, flags);
    dest.writeParcelable(pendingIntent, flags);
  }
}
