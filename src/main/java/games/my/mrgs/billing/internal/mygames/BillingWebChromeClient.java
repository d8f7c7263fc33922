package games.my.mrgs.billing.internal.mygames;

import android.webkit.WebChromeClient;

/**
 * Default chrome handling for the market page.
 */
final class BillingWebChromeClient extends WebChromeClient {
}
