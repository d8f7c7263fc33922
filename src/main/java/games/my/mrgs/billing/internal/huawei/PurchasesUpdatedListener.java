/*
 * Callback with the purchase screen's response code and, when there is one, its
 * PurchaseResultInfo.
 */
package games.my.mrgs.billing.internal.huawei;

import androidx.annotation.Nullable;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

/**
 * Receives the outcome of the Huawei purchase screen from HuaweiBillingProxyActivity.
 */
public interface PurchasesUpdatedListener {

  void onPurchasesUpdated(int responseCode, @Nullable PurchaseResultInfo result);
}
