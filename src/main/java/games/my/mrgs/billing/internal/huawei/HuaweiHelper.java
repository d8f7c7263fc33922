/*
 * Maps the store product types "cons", "noncons" and "subs" to the matching IapClient.PriceType
 * constants; any other string is logged and mapped to -1.
 */
package games.my.mrgs.billing.internal.huawei;

import com.huawei.hms.iap.IapClient;

import games.my.mrgs.MRGSLog;

public class HuaweiHelper {

  private static final String TAG = HuaweiHelper.class.getSimpleName();

  public static int productTypeFrom(String inApiProductType) {
    switch (inApiProductType) {
      case "cons":
        return IapClient.PriceType.IN_APP_CONSUMABLE;
      case "noncons":
        return IapClient.PriceType.IN_APP_NONCONSUMABLE;
      case "subs":
        return IapClient.PriceType.IN_APP_SUBSCRIPTION;
      default:
        MRGSLog.vp(TAG + " unknown product type: " + inApiProductType);
    }
    // Reached only from the default branch, so -1 always means an unrecognised type.
    return -1;
  }
}
