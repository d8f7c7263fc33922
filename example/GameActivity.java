/*
 * onCreate starts MRGService with this activity as the server-data delegate, sets a user id,
 * registers as the billing delegate and requests the "gems_100" product. The products answer
 * triggers buyItem. Every purchase outcome (success, failure, cancel or pending) lands in the
 * static purchase field, and the server-data reply lands in serverData. ExampleLauncher polls both
 * statics from the test thread, so any callback that sets them ends its wait.
 */
import android.app.Activity;
import android.os.Bundle;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;

/**
 * Stands for a game: starts MRGS from code, logs a player in, prints the server data it gets back,
 * loads a product and buys it (the store stand-in takes no payment).
 */
public class GameActivity extends Activity implements MRGSServerData.MRGSServerDataDelegate, MRGSBillingDelegate {

    /**
     * It is volatile because the test thread reads it while SDK callbacks write it, and it stays
     * null until loadServerDataDidFinished runs.
     */
    static volatile MRGSMap serverData;
    /**
     * Holds whichever purchase outcome came last, so any of the four outcome callbacks satisfies
     * the launcher.
     */
    static volatile MRGSBillingEntities.MRGSBankPurchaseResult purchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGServiceParams params = MRGServiceParams.init("1", "secret", MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        // Passing the activity as the server-data delegate is what later routes the reply to
        // loadServerDataDidFinished.
        MRGService.service(this, params, null, this);
        System.out.println("MRGS initialized: " + MRGService.getInstance().isInitialized());
        // Logging a player in also asks for the server data.
        MRGSUsers.getInstance().setUserId("player-1");

        // Billing: the store was chosen at start; results come to the delegate.
        MRGSBilling billing = MRGSBilling.getInstance();
        System.out.println("Billing: " + billing.getBillingName());
        // The delegate is set before products are requested so that the answer reaches
        // onReceiveProductsResponse, which starts the purchase.
        billing.setDelegate(this);
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest("gems_100", "cons"));
    }

    @Override
    public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        System.out.println("Products: " + response);
        // The purchase is chained to the products answer, so it only starts once product info has
        // arrived.
        MRGSBilling.getInstance().buyItem("gems_100", "level-3");
    }

    @Override
    public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        // On a products error no purchase starts, so purchase stays null and the launcher's wait
        // runs out.
        System.out.println("Products error: " + response);
    }

    @Override
    public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        System.out.println("Purchase succeeded: " + result);
        purchase = result;
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        System.out.println("Purchase failed: " + result);
        purchase = result;
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        System.out.println("Purchase cancelled: " + result);
        purchase = result;
    }

    @Override
    public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        System.out.println("Purchase pending: " + result);
        purchase = result;
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        System.out.println("Restore completed");
    }

    @Override
    public void loadServerDataDidFinished(MRGSMap data) {
        System.out.println("Server data: " + data);
        serverData = data;
    }

    @Override
    public void loadPromoBannersDidFinished(MRGSMap data) {
        System.out.println("Promo banners: " + data);
    }
}
