/*
 * Converts raw purchase JSON and Intent extras into the billing module's types. Status JSON is
 * mapped to OperationResult codes: 0 for success, 5 for a failed purchase and 6 for an internal
 * error. Purchase JSON is reshaped with purchaseState, productId and developerPayload fields. The
 * response_code, response_message and inapp_purchase_data extras are read back into an
 * OperationResult and a Purchase list. On missing or malformed input the helpers log the problem
 * and fall back to null, code 6 or "" instead of throwing.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class BillingHelper {

  private static final String J_STATUS = "status";
  private static final String J_DETAIL = "detail";

  private static final String STATUS_SUCCESS = "successfulPurchase";
  private static final String STATUS_FAILED = "failedPurchase";

  static final String EXTRA_INAPP_PURCHASE_DATA = "inapp_purchase_data";
  static final String EXTRA_RESPONSE_MESSAGE = "response_message";
  static final String EXTRA_RESPONSE_CODE = "response_code";

  private BillingHelper() {}

  /**
   * Needs both non-empty product data and non-empty purchase JSON; otherwise it logs which one was
   * missing and returns null. Example: {"status":"successfulPurchase","orderId":"x"} with
   * product_id p becomes {"orderId":"x","purchaseState":1,"productId":"p",...}. Any other status
   * gives purchaseState 0.
   */
  @Nullable
  public static String createPurchaseResultJson(
      @Nullable final Bundle productData,
      @Nullable final String purchaseResult
  ) {
    final String errorMessage;
    if (productData != null && !productData.isEmpty()) {
      if (purchaseResult != null && purchaseResult.length() != 0) {
        try {
          final JSONObject json = new JSONObject(purchaseResult);
          json.put("purchaseState", STATUS_SUCCESS.equals(json.optString(J_STATUS)) ? 1 : 0);
          json.put("productId", productData.getString("product_id"));
          json.put("developerPayload", productData.getString("developer_payload"));
          // status is removed after it has been turned into purchaseState, so the output carries
          // only the numeric state.
          json.remove(J_STATUS);
          return json.toString();
        } catch (JSONException e) {
          errorMessage = "BillingHelper#createPurchaseResultJson: Received an invalid purchase data: " + purchaseResult;
        }
      } else {
        errorMessage = "BillingHelper#createPurchaseResultJson: purchaseResult is empty";
      }
    } else {
      errorMessage = "BillingHelper#createPurchaseResultJson: productData is empty";
    }
    MRGSLog.d(errorMessage);
    return null;
  }

  @NonNull
  public static OperationResult purchaseOperationResult(@Nullable final String jsonStatus) {
    final String errorMessage;
    if (jsonStatus != null && jsonStatus.length() != 0) {
      try {
        final JSONObject json = new JSONObject(jsonStatus);
        if (STATUS_SUCCESS.equals(json.optString(J_STATUS))) {
          return OperationResult.newBuilder()
              .setResponseCode(0)
              .setResponseMessage("OK")
              .build();
        } else if (STATUS_FAILED.equals(json.optString(J_STATUS))) {
          String message = json.optString(J_DETAIL);
          // optString yields "" for a missing detail, so this fallback covers both an absent and a
          // blank detail.
          if (message == null || message.length() == 0) message = "An internal error occurred.";
          return OperationResult.newBuilder()
              .setResponseCode(5)
              .setResponseMessage(message)
              .build();
        }
        return OperationResult.newBuilder()
            .setResponseCode(6)
            .setResponseMessage("An internal error occurred.")
            .build();
      } catch (JSONException e) {
        MRGSLog.d("BillingHelper#purchaseResult: Received an invalid purchase data: " + jsonStatus);
        errorMessage = "Received an invalid purchase data.";
      }
    } else {
      errorMessage = "Purchase result is empty.";
    }

    return OperationResult.newBuilder()
        .setResponseCode(6)
        .setResponseMessage(errorMessage)
        .build();
  }

  @Nullable
  public static List<Purchase> retrievePurchases(@Nullable Bundle bundle) {
    if (bundle != null) {
      Purchase purchase = toPurchase(bundle.getString(EXTRA_INAPP_PURCHASE_DATA));
      if (purchase != null) {
        return Collections.singletonList(purchase);
      } else {
        MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
        return null;
      }
    }
    return null;
  }

  @NonNull
  public static OperationResult retrieveResult(@Nullable Intent intent) {
    if (intent == null) {
      return OperationResult.newBuilder()
          .setResponseCode(6)
          .setResponseMessage("An internal error occurred.")
          .build();
    }

    return OperationResult.newBuilder()
        .setResponseCode(retrieveResultCode(intent.getExtras()))
        .setResponseMessage(retrieveResultMessage(intent.getExtras()))
        .build();
  }

  private static int retrieveResultCode(@Nullable Bundle bundle) {
    final String errorMessage;
    if (bundle != null) {
      Object code = bundle.get(EXTRA_RESPONSE_CODE);
      // A missing response_code counts as success, so extras without it are reported as code 0.
      if (code == null) return 0;
      try {
        // Unboxing cast: a value that is not an Integer, such as the String "0", throws
        // ClassCastException and yields code 6.
        return (int) code;
      } catch (ClassCastException e) {
        errorMessage = "Unexpected type for bundle response code: " + code.getClass().getName();
      }
    } else {
      errorMessage = "bundle is null.";
    }
    MRGSLog.d("BillingHelper#retrieveResultCode: " + errorMessage);
    // Code 6 covers both a null bundle and a response code of the wrong type.
    return 6;
  }

  @NonNull
  public static String retrieveResultMessage(@Nullable Bundle bundle) {
    final String errorMessage;
    if (bundle != null) {
      Object message = bundle.get(EXTRA_RESPONSE_MESSAGE);
      // A missing message, a wrong type and a null bundle all give "", so the result message is
      // never null.
      if (message == null) return "";
      try {
        return (String) message;
      } catch (ClassCastException e) {
        errorMessage = "Unexpected type for message: " + message.getClass().getName();
      }
    } else {
      errorMessage = "bundle is null.";
    }
    MRGSLog.d("BillingHelper#retrieveResultMessage: " + errorMessage);
    return "";
  }

  @Nullable
  private static Purchase toPurchase(@Nullable String purchaseData) {
    final String errorMessage;
    if (purchaseData != null && purchaseData.length() != 0) {
      try {
        return new Purchase(purchaseData);
      } catch (JSONException e) {
        errorMessage = "BillingHelper#toPurchase: Received an invalid purchase data: "
            + purchaseData;
      }
    } else {
      errorMessage = "BillingHelper#toPurchase: Received a bad purchase data.";
    }
    MRGSLog.d(errorMessage);
    return null;
  }
}
