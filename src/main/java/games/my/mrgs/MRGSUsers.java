/*
 * Abstract API for the current user: setting and clearing the id, reading it plainly or as an
 * Optional, generating an identifier, reporting cheaters and sending JSON data. getInstance
 * creates the single instance once, using double-checked locking on a volatile field so that
 * concurrent first calls share one object.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.utils.optional.Optional;

/**
 * The current user of the game. Callers reach it only through getInstance, which always yields an
 * MRGSUsersImpl.
 */
public abstract class MRGSUsers
{
    private static volatile MRGSUsers instance;

    public static MRGSUsers getInstance()
    {
        if(instance == null)
        {
            synchronized(MRGSUsers.class)
            {
                if(instance == null)
                {
                    instance = new MRGSUsersImpl();
                }
            }
        }
        return instance;
    }

    public abstract String generateUserIdentifier();

    public abstract MRGSUser getCurrentUser();

    /**
     * Null when no user is set.
     */
    public abstract String getCurrentUserId();

    public abstract Optional<String> getCurrentUserIdOptional();

    public abstract void logoutCurrentUser();

    public abstract void markUserAsCheater(int score, int idUser);

    public abstract void markUserAsCheater(int score, int idUser, String comment);

    public abstract void sendUserJsonData(String jsonData);

    public abstract void setUserId(String userId);
}
