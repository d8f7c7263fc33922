/*
 * Shows a web store page in a WebView for a single purchase and reports how it ended with one
 * broadcast. launchBilling packs the purchase parameters into a bundle under EXTRA_PRODUCT_DATA,
 * and onCreate loads the market link built from that bundle. The page's JavaScript calls
 * mrgsMarketPaymentCallback through the "MRGSBilling" interface, which records a response code and
 * purchase JSON. When the activity finally finishes, onDestroy broadcasts ACTION_PURCHASES_UPDATED
 * to this app with the recorded result, or code 1 if nothing was recorded. onInvalidParams can
 * report code 6 earlier, and isResultSent keeps each instance to one broadcast.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.R;
import games.my.mrgs.utils.MRGSStringUtils;

public final class MyGamesBillingActivity extends AppCompatActivity implements
    BillingWebViewClient.OnBillingWebListener {

    private static final String TAG = "MyGamesBillingActivity";
    private static final String DEFAULT_STORE_TITLE = "Market | MyGames";

    private static final String EXTRA_LAST_RESPONSE_CODE = "last_response_code";
    private static final String EXTRA_PURCHASE_DATA = "purchase_data";

    static final String EXTRA_PRODUCT_DATA = "product.data";
    static final String EXTRA_PRODUCT_ID = "product_id";
    static final String EXTRA_MARKET_URL = "market_url";
    static final String EXTRA_DEVELOPER_PAYLOAD = "developer_payload";
    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_DEVICE_ID = "device_id";
    static final String EXTRA_COUNTRY = "country";
    static final String EXTRA_LANGUAGE = "language";
    static final String EXTRA_STORE_TITLE = "app_store_title_key";
    static final String EXTRA_APP_VERSION_NAME = "app_version_name";
    static final String EXTRA_APP_VERSION_CODE = "app_version_code";
    static final String EXTRA_MYGAMES_AUTH_TOKEN = "mygames_auth_token";

    private WebView webView;
    private Bundle extraData;

    /**
     * hasResult, lastResponseCode and purchaseData move together; -1 means no result yet, and
     * restoring derives hasResult from the code alone.
     */
    private boolean hasResult = false;
    private int lastResponseCode = -1;
    private String purchaseData;
    /* Protecting against multiple calls */
    private boolean isResultSent;

    /**
     * Every value is stored under a key that onCreate and the URL builder read back, so a renamed
     * key must change on both sides; twelve strings match the bundle capacity of 12.
     */
    static void launchBilling(Context context, PurchaseParams params) {
        Bundle data = new Bundle(12);
        data.putString(EXTRA_PRODUCT_ID, params.getProduct().getSku());
        data.putString(EXTRA_MARKET_URL, params.getProduct().getMarketLink());
        data.putString(EXTRA_APP_ID, params.getAppId());
        data.putString(EXTRA_USER_ID, params.getUserId());
        data.putString(EXTRA_DEVELOPER_PAYLOAD, params.getDeveloperPayload());
        data.putString(EXTRA_MYGAMES_AUTH_TOKEN, params.getMyGamesAuthToken());
        data.putString(EXTRA_DEVICE_ID, params.getDeviceId());
        data.putString(EXTRA_COUNTRY, params.getCountry());
        data.putString(EXTRA_LANGUAGE, params.getLanguage());
        data.putString(EXTRA_APP_VERSION_NAME, params.getAppVersionName());
        data.putString(EXTRA_APP_VERSION_CODE, params.getAppVersionCode());
        data.putString(EXTRA_STORE_TITLE, params.getStoreTitle());

        Intent intent = new Intent(context, MyGamesBillingActivity.class);
        intent.putExtra(EXTRA_PRODUCT_DATA, data);
        context.startActivity(intent);
    }

    /**
     * Falls back to DEFAULT_STORE_TITLE when the bundle is null or the title is null or empty, so
     * the toolbar always has text.
     */
    private String getCurrentStoreTitle(@Nullable Bundle extra) {
        String storeTitle = extra != null
                ? extra.getString(EXTRA_STORE_TITLE)
                : null;

        if (MRGSStringUtils.isEmpty(storeTitle)) {
            storeTitle = DEFAULT_STORE_TITLE;
        }
        return storeTitle;
    }

    private Intent newIntentResult() {
        Intent intent = new Intent(BillingManager.ACTION_PURCHASES_UPDATED);
        // Setting the package limits delivery of the result broadcast to receivers inside this
        // application.
        intent.setPackage(getApplicationContext().getPackageName());
        return intent;
    }

    /**
     * The close icon stands in for the up arrow; pressing it goes through onSupportNavigateUp,
     * which finishes and so triggers the broadcast in onDestroy.
     */
    private void setUpToolbar(String storeTitle) {
        setTitle(storeTitle);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.mrgs_ic_close);
        }
    }

    /**
     * JavaScript and DOM storage are enabled so the store page can run and reach the MRGSBilling
     * interface; the web client gets this activity as its listener so it can call onInvalidParams.
     */
    private void setUpWebView () {
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
        }
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new BillingWebViewClient(this));
        webView.setWebChromeClient(new BillingWebChromeClient());
        webView.addJavascriptInterface(new BillingResultListener(), "MRGSBilling");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrgs_activty_my_games_billing);
        webView = findViewById(R.id.web_view);
        setUpWebView();

        // A fresh start reads the launch bundle and loads the page; on recreation the bundle and
        // last result come from saved state and the URL is not loaded again here.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent == null) {
                MRGSLog.d("MyGamesBilling intent cannot be null.");
                // Finishing here without a result means onDestroy still broadcasts code 1, so the
                // caller always hears back.
                finish();
                return;
            }
            extraData = intent.getBundleExtra(EXTRA_PRODUCT_DATA);
            if (extraData == null || extraData.isEmpty()) {
                MRGSLog.d("MyGamesBilling extra data cannot be null or empty.");
                finish();
                return;
            }
            String marketUrl = BillingUtils.makeMarketLink(extraData);
            webView.loadUrl(marketUrl);
        } else {
            extraData = savedInstanceState.getBundle(EXTRA_PRODUCT_DATA);
            lastResponseCode = savedInstanceState.getInt(EXTRA_LAST_RESPONSE_CODE);
            purchaseData = savedInstanceState.getString(EXTRA_PURCHASE_DATA);
            hasResult = lastResponseCode != -1;
        }

        // Runs in both branches; a null extraData simply yields the default title.
        String storeTitle = getCurrentStoreTitle(extraData);
        setUpToolbar(storeTitle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real close from destruction for a configuration change, so
        // rotating the screen sends nothing and the saved state carries the result over.
        if (isFinishing()) {
            Intent intent = newIntentResult();
            if (!isResultSent) {
                isResultSent = true;
                if (hasResult) {
                    intent.putExtra(BillingHelper.EXTRA_RESPONSE_CODE, lastResponseCode);
                    intent.putExtra(BillingHelper.EXTRA_INAPP_PURCHASE_DATA, purchaseData);
                } else {
                    // No usable callback arrived before closing, so the user is reported as having
                    // dismissed the dialog.
                    intent.putExtra(BillingHelper.EXTRA_RESPONSE_CODE, 1);
                    intent.putExtra(BillingHelper.EXTRA_RESPONSE_MESSAGE, "Billing dialog closed.");
                }
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onInvalidParams() {
        if (!isResultSent) {
            // The flag is set before finish so the onDestroy that follows does not send a second
            // broadcast.
            isResultSent = true;
            Intent intent = newIntentResult();
            intent.putExtra(BillingHelper.EXTRA_RESPONSE_CODE, 6);
            intent.putExtra(BillingHelper.EXTRA_RESPONSE_MESSAGE, "Invalid web params.");
            sendBroadcast(intent);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBundle(EXTRA_PRODUCT_DATA, extraData);
        outState.putInt(EXTRA_LAST_RESPONSE_CODE, lastResponseCode);
        outState.putString(EXTRA_PURCHASE_DATA, purchaseData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @SuppressWarnings("unused")
    private class BillingResultListener {

        /**
         * Code 0 always wins; code 5 is kept only if no success was recorded, and any other code
         * is ignored. For example, callbacks 0 then 5 leave 0, while 5 then 0 end at 0.
         */
        @JavascriptInterface
        public void mrgsMarketPaymentCallback(String callbackJson) {
            MRGSLog.d("BillingResultListener#callback: " + callbackJson);
            OperationResult purchaseResult = BillingHelper.purchaseOperationResult(callbackJson);
            if (purchaseResult.getResponseCode() == 0) {
                hasResult = true;
                lastResponseCode = 0;
                // The reported purchase JSON combines the launch bundle with the raw callback
                // text.
                purchaseData = BillingHelper.createPurchaseResultJson(extraData, callbackJson);
            } else if (purchaseResult.getResponseCode() == 5
                    && lastResponseCode != 0) {
                hasResult = true;
                lastResponseCode = 5;
                purchaseData = BillingHelper.createPurchaseResultJson(extraData, callbackJson);
            }
        }
    }
}
