/*
 * Abstract MyGames billing client whose only factory is its Builder: the builder collects the
 * context, REST client, host and purchase listener, and build() hands them to BillingClientImpl.
 * queryProducts answers through the listener passed with each call, while purchase returns
 * nothing.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

/**
 * MyGames billing client: products from the MyGames API, purchases in the web market activity.
 * Purchase results reach the listener given to the builder.
 */
public abstract class BillingClient {

  @NonNull
  public static Builder newBuilder(@NonNull final Context context) {
    return new Builder(context);
  }

  public abstract void startConnection();

  public abstract void endConnection();

  public abstract void purchase(@NonNull Activity activity, @NonNull PurchaseParams params);

  public abstract void queryProducts(@NonNull ProductsParams params, @NonNull OnProductResponseListener listener);

  public static final class Builder {

    @NonNull
    private final Context context;
    private RestClient restClient;
    private MRGSHost host;
    private OnPurchasesUpdatedListener listener;

    private Builder(@NonNull final Context context) {
      this.context = context;
    }

    @NonNull
    public Builder setRestClient(@NonNull final RestClient restClient) {
      this.restClient = restClient;
      return this;
    }

    @NonNull
    public Builder setHost(@NonNull final MRGSHost host) {
      this.host = host;
      return this;
    }

    @NonNull
    public Builder setListener(@NonNull final OnPurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    @NonNull
    public BillingClient build() {
      // The application context is passed instead of the given one, so an Activity given to
      // newBuilder is not held by the client. Setters never called leave null for
      // BillingClientImpl, and build() checks nothing.
      return new BillingClientImpl(context.getApplicationContext(), restClient, host, listener);
    }
  }
}
