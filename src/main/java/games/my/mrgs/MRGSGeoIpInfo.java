/*
 * An immutable holder built only by fromJson, which parses a JSON object and keeps its "country"
 * and "ip" strings for the getters.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The country and IP address the backend sees for this device.
 */
public class MRGSGeoIpInfo
{
    private final String countryCode;
    private final String ip;

    private MRGSGeoIpInfo(String countryCode, String ip)
    {
        this.countryCode = countryCode;
        this.ip = ip;
    }

    /**
     * Reads the reply keys "country" and "ip"; a missing key reads as "".
     */
    @NonNull
    public static MRGSGeoIpInfo fromJson(@NonNull String json) throws JSONException
    {
        // Malformed JSON, or a top level that is not an object, throws JSONException here.
        JSONObject object = new JSONObject(json);
        // optString also turns a non-string value, such as a number, into its text form.
        return new MRGSGeoIpInfo(object.optString("country"), object.optString("ip"));
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public String getIp()
    {
        return ip;
    }

    @Override
    public String toString()
    {
        return "MRGSGeoIpInfo{" +
                "countryCode='" + countryCode + '\'' +
                ", ip='" + ip + '\'' +
                '}';
    }
}
