/*
 * Builds signed store links and looks up the account token for the billing screens. makeMarketLink
 * keeps the query parameters of market_url and adds app, user and platform values. It also adds
 * optional payload, token, device, locale and version values from the bundle and a Unix timestamp.
 * It then signs the formatted parameter string with an MD5 hash. retrieveMyGamesAuthToken reads
 * credentials from an optional provider class and returns the token of the entry whose network is
 * "mygames".
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;
import java.util.Map;

public final class BillingUtils {

  private static final String NETWORK_MY_GAMES = "mygames";
  private static final String SOCIALS_PROVIDER = "games.my.mrgs.authentication.internal.CredentialsProvider";

  private static final String J_NETWORK = "network";
  private static final String J_TOKEN = "token";

  @NonNull
  private static String getHash(@NonNull String query) {
    return MRGS.md5(String.format(
        "%s&%s&%s",
        query,
        MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT),
        MRGSApplication.getInstance().getAppSecret()
    ));
  }

  @Nullable
  static String makeMarketLink(@NonNull final Bundle marketUrlExtras) {
    final String marketUrl = marketUrlExtras.getString("market_url");
    final String appId = marketUrlExtras.getString("app_id");
    final String userId = marketUrlExtras.getString("user_id");
    final String developerPayload = marketUrlExtras.getString("developer_payload");
    final String mygamesToken = marketUrlExtras.getString("mygames_auth_token");
    final String deviceId = marketUrlExtras.getString("device_id");
    final String country = marketUrlExtras.getString("country");
    final String language = marketUrlExtras.getString("language");
    final String versionName = marketUrlExtras.getString("app_version_name");
    final String versionCode = marketUrlExtras.getString("app_version_code");
    final String platform = "Android";

    final Uri marketUri = Uri.parse(marketUrl);
    final MRGSMap httpMap = new MRGSMap();
    // Parameters already present in market_url are copied first, so they are also part of the
    // signed string.
    for (String name : marketUri.getQueryParameterNames()) {
      httpMap.put(name, marketUri.getQueryParameter(name));
    }

    httpMap.put("appId", appId);
    httpMap.put("userId", userId);
    httpMap.put("platform", platform);
    // Optional values are added only when non-empty, so blank extras appear neither in the link
    // nor in the hash.
    if (MRGSStringUtils.isNotEmpty(developerPayload)) {
      httpMap.put("developerPayload", developerPayload);
    }
    if (MRGSStringUtils.isNotEmpty(mygamesToken)) {
      httpMap.put("mygamesAccessToken", mygamesToken);
    }
    if (MRGSStringUtils.isNotEmpty(deviceId)) {
      httpMap.put("deviceId", deviceId);
    }
    if (MRGSStringUtils.isNotEmpty(country)) {
      httpMap.put("country", country);
    }
    if (MRGSStringUtils.isNotEmpty(language)) {
      httpMap.put("language", language);
    }
    if (MRGSStringUtils.isNotEmpty(versionName)) {
      httpMap.put("appVersion", versionName);
    }
    if (MRGSStringUtils.isNotEmpty(versionCode)) {
      httpMap.put("appBuild", versionCode);
    }
    // The current Unix time is included in the signed parameters, so each call produces a
    // different link and hash.
    httpMap.put("t", MRGS.timeUnix());
    String httpParameters = MRGS.formatForHTTP(httpMap, null);
    // The hash covers exactly the string placed in the URL, so the parameter string must not
    // change after this point.
    final String hash = getHash(httpParameters);
    // Everything after the first '?' of market_url is replaced by the signed parameters followed
    // by &hash=<md5>.
    return marketUrl.split("\\?")[0] + "?" + httpParameters + "&hash=" + hash;
  }

  @Nullable
  public static String retrieveMyGamesAuthToken() {
    try {
      // The credentials provider comes from an optional plugin, so it is looked up by reflection
      if (MRGSReflection.isClassExists(SOCIALS_PROVIDER)) {
        Provider<List<Object>> credentialsProvider = (Provider<List<Object>>) MRGSReflection
            .createDeclaredInstance(SOCIALS_PROVIDER).getOriginalInstance();
        if (credentialsProvider != null) {
          List<Object> tokens = credentialsProvider.get();
          // The first credential whose network is "mygames" wins; each entry is cast to a string
          // map.
          for (Object credential : tokens) {
            Map<String, String> authToken = (Map<String, String>) credential;
            if (NETWORK_MY_GAMES.equals(authToken.get(J_NETWORK))) {
              return authToken.get(J_TOKEN);
            }
          }
        }
      }
    } catch (Throwable ignore) {}
    return null;
  }
}
