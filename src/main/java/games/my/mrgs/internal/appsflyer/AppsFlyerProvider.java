/*
 * Gets the AppsFlyer id and sets the customer user id.
 */
package games.my.mrgs.internal.appsflyer;

/**
 * Implemented by the module that runs AppsFlyer.
 */
public interface AppsFlyerProvider {

    String getAppsFlyerId();

    void setCustomerUserId(String id);
}
