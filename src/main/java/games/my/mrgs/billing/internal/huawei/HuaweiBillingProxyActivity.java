/*
 * Hosts the Huawei IAP purchase screen for the billing module. launchBilling puts a StatusFix into
 * the intent, and onCreate reads it back and starts its resolution for a result. onActivityResult
 * then parses the purchase outcome, passes it to the HuaweiBilling instance held by MRGSBilling
 * and finishes. The StatusFix is kept in a field and written to the saved state, so a recreated
 * activity restores it instead of starting the purchase flow again. If the flow cannot be
 * launched, the failure is reported with response code -1 and a null result.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.HuaweiBilling;
import games.my.mrgs.billing.MRGSBilling;

public class HuaweiBillingProxyActivity extends Activity {

  private static final String TAG = HuaweiBillingProxyActivity.class.getSimpleName();

  private static final String KEY_RESOLUTION = "resolution";
  /**
   * onActivityResult checks this request code to tell the purchase result apart from any other
   * result.
   */
  private static final int REQUEST_CODE_LAUNCH_ACTIVITY = 100;
  private static final int RESPONSE_CODE_OK = 0;

  @Nullable
  private StatusFix resolution;

  public static void launchBilling(Context context, StatusFix resolution) {
    Intent intent = new Intent(context, HuaweiBillingProxyActivity.class);
    intent.putExtra(KEY_RESOLUTION, resolution);
    context.startActivity(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A result with any other request code is logged and dropped, but the activity still finishes.
    if (requestCode == REQUEST_CODE_LAUNCH_ACTIVITY) {
      int responseCode = IapClientHelper.parseRespCodeFromIntent(data);
      // A non-OK result or response code is only logged; the parsed code and result are passed on
      // either way, so HuaweiBilling decides how to handle cancellations and errors.
      if (resultCode != Activity.RESULT_OK || responseCode != RESPONSE_CODE_OK) {
        MRGSLog.vp(TAG + " Activity finished with resultCode " + resultCode +
                " and billing's responseCode: " + responseCode);
      }
      PurchaseResultInfo result = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
      // The casts assume MRGSBilling currently wraps a HuaweiBilling base; any other base makes
      // them throw ClassCastException.
      HuaweiBilling billing = (HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase();
      billing.onPurchasesUpdated(responseCode, result);
    } else {
      MRGSLog.vp(TAG + " Got onActivityResult with wrong requestCode: " + requestCode +
              "; skipping...");
    }
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A null saved state means a fresh launch. After recreation the purchase flow is already
    // running, so only the StatusFix is restored and the result still arrives in onActivityResult.
    if (savedInstanceState == null) {
      MRGSLog.vp(TAG + " Launching Huawei Store billing flow");

      resolution = getIntent().getParcelableExtra(KEY_RESOLUTION);
      try {
        resolution.startResolutionForResult(this, REQUEST_CODE_LAUNCH_ACTIVITY);
      } catch (IntentSender.SendIntentException exception) {
        MRGSLog.vp(TAG + " Got exception while trying to start a purchase flow: " + exception);
        HuaweiBilling billing = (HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase();
        // The flow never started, so -1 with a null result is sent and the activity finishes at
        // once, with no result to wait for.
        billing.onPurchasesUpdated(-1, null);
        finish();
      }
    } else {
      MRGSLog.vp(TAG + " Launching Play Store billing flow from savedInstanceState");
      resolution = savedInstanceState.getParcelable(KEY_RESOLUTION);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stores the StatusFix so that the savedInstanceState branch of onCreate can restore it.
    outState.putParcelable(KEY_RESOLUTION, resolution);
  }
}
