/*
 * Fetches store product details from the backend off the main thread. products builds a
 * form-encoded POST of the requested SKUs plus the app version and runs it on a three-thread pool.
 * It parses the JSON reply into Product objects and posts the outcome to the listener on the main
 * looper. A failure anywhere, from HTTP status to a missing JSON key, becomes response code 6
 * carrying the exception message, with a null title and a null product list. Success is reported
 * as code 0 with "OK".
 */
package games.my.mrgs.billing.internal.mygames;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class BillingApi {

  @NonNull
  private final Handler handler = new Handler(Looper.getMainLooper());
  @NonNull
  private final Executor executor = Executors.newFixedThreadPool(3);
  @NonNull
  private final RestClient client;
  @NonNull
  private final MRGSHost host;

  BillingApi(@NonNull final RestClient client, @NonNull final MRGSHost host) {
    this.client = client;
    this.host = host;
  }

  void products(
      @NonNull final ProductsParams params,
      @NonNull final OnProductResponseListener listener
  ) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          StringBuilder form = new StringBuilder();
          for (String sku : params.getSkus()) {
            // One productIds[] pair is added per SKU, joined by "&".
            if (form.length() != 0) form.append("&");
            form.append("productIds").append("[]").append("=").append(sku);
          }
          String appVersion = MRGSApplication.getInstance().getApplicationVersion();
          // For SKUs a and b and version 1.0 the body becomes
          // productIds[]=a&productIds[]=b&appVersion=1.0.
          String data = form.append("&").append("appVersion").append("=").append(appVersion).toString();

          HttpRequest request = new HttpRequest.Builder()
              .url(host.mygamesProducts(params.getAppId())).post(
                  HttpRequest.Body.create(MediaType.APPLICATION_FORM, data)
              ).build();
          HttpResponse response = client.newCall(request).execute();

          // An unsuccessful response is turned into an exception, so the single catch below
          // reports it like every other failure.
          if (!response.isSuccessful()) {
            throw new IllegalArgumentException(
              "Http request failed, code: " + response.code() + " message: " + response.message()
            );
          }

          String body = response.body();

          if (MRGSStringUtils.isEmpty(body)) {
            throw new IllegalArgumentException("Http body is empty");
          }

          JSONObject json = new JSONObject(body);

          if (!json.has("response")) {
            throw new IllegalArgumentException("Response is null");
          }

          // The reply must have the shape {"response":{"products":[...]}}; each array element is
          // read as a string and parsed by Product.
          JSONObject jsonResponse = json.getJSONObject("response");

          if (!jsonResponse.has("products")) {
            throw new IllegalArgumentException("Products is null");
          }

          JSONArray jsonProducts = jsonResponse.getJSONArray("products");
          final List<Product> products = new ArrayList<>(jsonProducts.length());
          for (int i = 0; i < jsonProducts.length(); i++) {
            products.add(new Product(jsonProducts.getString(i)));
          }

          // optString returns "" when windowTitle is absent, so a successful callback never gets a
          // null title.
          final String currentStoreTitle = jsonResponse.optString("windowTitle");
          final OperationResult result = OperationResult.newBuilder()
              .setResponseMessage("OK").setResponseCode(0).build();

          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.onProductsResponse(result, currentStoreTitle, products);
            }
          });
        } catch (Throwable e) {
          // Exceptions without a message are reported as "Unknown error", so the result message is
          // never null.
          String message = e.getMessage();
          if (message == null) message = "Unknown error";

          final OperationResult result = OperationResult.newBuilder()
              .setResponseMessage(message).setResponseCode(6).build();

          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.onProductsResponse(result, null, null);
            }
          });
        }
      }
    });
  }
}
