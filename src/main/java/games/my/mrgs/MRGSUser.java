/*
 * A read-only view of a user's id along with the login and registration times.
 */
package games.my.mrgs;

/**
 * A user set with MRGSUsers.setUserId. Times are unix seconds.
 */
public interface MRGSUser
{
    String getUserId();

    int getLoginTime();

    int getRegisterTime();
}
