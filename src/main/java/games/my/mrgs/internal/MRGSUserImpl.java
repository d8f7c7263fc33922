/*
 * Reads a user id and login and register times out of an MRGSMap once, in from, and keeps them in
 * final fields.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;

/**
 * An immutable snapshot of the stored user entry.
 */
final class MRGSUserImpl implements MRGSUser {
    private final String userId;
    private final int loginTime;
    private final int registerTime;

    private MRGSUserImpl(String userId, int loginTime, int registerTime) {
        this.userId = userId;
        this.loginTime = loginTime;
        this.registerTime = registerTime;
    }

    static MRGSUser from(MRGSMap data) {
        // Missing times default to 0, and a user id value that is not a String throws
        // ClassCastException.
        return new MRGSUserImpl((String) data.get("userId"),
                data.get("loginTime", 0),
                data.get("registerTime", 0));
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public int getLoginTime() {
        return loginTime;
    }

    @Override
    public int getRegisterTime() {
        return registerTime;
    }

    @Override
    public String toString() {
        return "MRGSUser{" +
                "userId='" + userId + '\'' +
                ", loginTime=" + loginTime +
                ", registerTime=" + registerTime +
                '}';
    }
}
