/*
 * Each getter joins the base with a fixed path, and the per-app getters insert the app id
 * unchanged, without encoding. With the property unset, getConfig("42") gives the default base
 * followed by /api/42/config/.
 */
package games.my.mrgs.internal;

/**
 * Builds every endpoint on one base URL (scheme and host, no path). The system property
 * "mrgs.host", read each time a URL is built, replaces the default base.
 */
class MRGSHostImpl implements MRGSHost {

    private static final String HOST_PROPERTY = "mrgs.host";
    private static final String DEFAULT_BASE = "https://mrgs-api.example";

    private String base() {
        // The property is read on every call, so changing it at runtime moves all later URLs to
        // the new base.
        return System.getProperty(HOST_PROPERTY, DEFAULT_BASE);
    }

    @Override
    public String getAPI() {
        return base() + "/api/";
    }

    @Override
    public String getSSLAPI() {
        return base() + "/api/";
    }

    @Override
    public String getOauth() {
        return base() + "/oauth/token/";
    }

    @Override
    public String getConfig(String appId) {
        return base() + "/api/" + appId + "/config/";
    }

    @Override
    public String getMetrics(String appId) {
        return base() + "/api/" + appId + "/event/metrics/add/";
    }

    @Override
    public String makeEndpoint(String appId, String path) {
        // The path is appended as given, so path /foo/ with app 42 gives a URL ending in
        // /api/42/foo/.
        return base() + "/api/" + appId + path;
    }

    @Override
    public String mygamesProducts(String appId) {
        return base() + "/api/" + appId + "/mygames/products/";
    }

    @Override
    public String getGeoIp() {
        return base() + "/geoip/";
    }
}
