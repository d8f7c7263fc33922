/*
 * Watches navigation in the billing WebView. When the page tries to load either invalid-parameters
 * error page, the client calls onInvalidParams on the listener and stops the load. SSL errors are
 * logged with their primary error code and then passed to the default WebViewClient handling.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

final class BillingWebViewClient extends WebViewClient {

  interface OnBillingWebListener {

    void onInvalidParams();
  }

  private static final String URL_INVALID_PARAMS_DEV = "https://dev.billing.example/pub/400.html";
  private static final String URL_INVALID_PARAMS_PROD = "https://prod.billing.example/pub/400.html";

  @NonNull
  private final OnBillingWebListener listener;

  BillingWebViewClient(@NonNull final OnBillingWebListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: "
        + (error != null ? "ssl error with code: " + error.getPrimaryError() : "ssl error"));
    super.onReceivedSslError(view, handler, error);
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
    // Matching is by prefix, so a query string after either error page address still triggers the
    // callback. Returning true keeps the WebView from loading that page, while every other URL
    // loads normally.
    if (url != null) {
      if (url.startsWith(URL_INVALID_PARAMS_PROD)
          || url.startsWith(URL_INVALID_PARAMS_DEV)) {
        listener.onInvalidParams();
        return true;
      }
    }
    return false;
  }
}
