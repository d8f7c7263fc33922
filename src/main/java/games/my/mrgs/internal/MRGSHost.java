/*
 * Supplies the backend URLs: fixed ones, ones built per app id, and makeEndpoint for any other
 * path under an app.
 */
package games.my.mrgs.internal;

/**
 * Endpoints of the MRGS backend, each a full URL.
 */
public interface MRGSHost {

    String getAPI();

    String getSSLAPI();

    String getOauth();

    String getConfig(String appId);

    String getMetrics(String appId);

    /**
     * @param path endpoint path starting and ending with "/"
     */
    String makeEndpoint(String appId, String path);

    String mygamesProducts(String appId);

    String getGeoIp();
}
