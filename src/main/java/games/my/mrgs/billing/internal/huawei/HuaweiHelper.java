package games.my.mrgs.billing.internal.huawei;

import games.my.mrgs.MRGSLog;

public class HuaweiHelper {

  private static final String TAG = HuaweiHelper.class.getSimpleName();

  /**
   * Maps "cons" to 0, "noncons" to 1 and "subs" to 2. Any other value is logged and yields -1.
   */
  public static int productTypeFrom(String inApiProductType) {
    switch (inApiProductType) {
      case "cons":
        return 0;
      case "noncons":
        return 1;
      case "subs":
        return 2;
      default:
        MRGSLog.vp(TAG + " unknown product type: " + inApiProductType);
    }
    return -1;
  }
}
