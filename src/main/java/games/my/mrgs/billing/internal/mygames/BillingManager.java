/*
 * Listens for broadcasts with ACTION_PURCHASES_UPDATED. Each one is decoded by BillingHelper into
 * an OperationResult plus an optional purchase list and passed to the listener given at
 * construction. connect and disconnect register and unregister the receiver on the stored context
 * under the instance lock. The isRegistered flag makes a repeated call of either method a no-op.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.List;

final class BillingManager {

  static final String ACTION_PURCHASES_UPDATED = "games.my.mrgs.mygames.billing.PURCHASES_UPDATED";

  @NonNull
  private final BillingBroadcastReceiver receiver;
  @NonNull
  private final Context context;

  @NonNull
  private final OnPurchasesUpdatedListener listener;

  /**
   * Guarded by the instance lock; it prevents a second registration and an unregister call for a
   * receiver that was never registered, which Android rejects with IllegalArgumentException.
   */
  private boolean isRegistered;

  BillingManager(
      @NonNull final Context applicationContext,
      @NonNull final OnPurchasesUpdatedListener purchasesUpdatedListener
  ) {
    context = applicationContext;
    listener = purchasesUpdatedListener;
    receiver = new BillingBroadcastReceiver();
  }

  final void connect() {
    synchronized (this) {
      if (!isRegistered) {
        final IntentFilter filter = new IntentFilter(ACTION_PURCHASES_UPDATED);
        // From TIRAMISU on, the receiver is registered as not exported, so other apps cannot
        // deliver this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          context.registerReceiver(receiver, filter);
        }
        isRegistered = true;
      }
    }
  }

  final void disconnect() {
    synchronized (this) {
      if (isRegistered) {
        context.unregisterReceiver(receiver);
        isRegistered = false;
      }
    }
  }

  @NonNull
  final OnPurchasesUpdatedListener getPurchasesUpdatedListener() {
    return listener;
  }

  private final class BillingBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      final OperationResult result = BillingHelper.retrieveResult(intent);
      // A missing or invalid purchase payload gives a null list, which is passed to the listener
      // unchanged alongside the result.
      List<Purchase> purchases = BillingHelper.retrievePurchases(intent.getExtras());
      listener.onPurchasesUpdated(result, purchases);
    }
  }
}
