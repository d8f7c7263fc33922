/*
 * Callback for a product query: the result tells whether it worked, and on success the title and
 * product list come with it.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * title and products are null when the query failed.
 */
public interface OnProductResponseListener {

  void onProductsResponse(@NonNull OperationResult result, @Nullable String title, @Nullable List<Product> products);
}
