/*
 * Implements BillingClient by delegation. Product queries go to BillingApi, and purchases open
 * MyGamesBillingActivity. startConnection and endConnection register and unregister the
 * BillingManager receiver, which delivers purchase updates to the listener given at construction.
 * Broadcast purchase results reach that listener only between those two calls.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

final class BillingClientImpl extends BillingClient {

  @NonNull
  private final BillingApi api;
  @NonNull
  private final BillingManager billingManager;

  BillingClientImpl(
      @NonNull final Context applicationContext,
      @NonNull final RestClient client,
      @NonNull final MRGSHost host,
      @NonNull final OnPurchasesUpdatedListener purchasesUpdatedListener
  ) {
    api = new BillingApi(client, host);
    billingManager = new BillingManager(applicationContext, purchasesUpdatedListener);
  }

  @Override
  public void endConnection() {
    billingManager.disconnect();
  }

  @Override
  public void purchase(@NonNull final Activity activity, @NonNull final PurchaseParams params) {
    MyGamesBillingActivity.launchBilling(activity, params);
  }

  @Override
  public void queryProducts(@NonNull ProductsParams params, @NonNull OnProductResponseListener listener) {
    api.products(params, listener);
  }

  @Override
  public void startConnection() {
    billingManager.connect();
  }
}
