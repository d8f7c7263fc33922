/*
 * Holds the skus and app id for a product query, built through its Builder.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class ProductsParams {

  @NonNull
  private final List<String> skus;
  private final String appId;

  private ProductsParams(@NonNull final Builder builder) {
    skus = builder.skus;
    appId = builder.appId;
  }

  @NonNull
  public static Builder newBuilder() {
    return new Builder();
  }

  @NonNull
  public List<String> getSkus() {
    return skus;
  }

  public String getAppId() {
    return appId;
  }

  public static final class Builder {

    @NonNull
    private List<String> skus = new ArrayList<>();
    private String appId;

    private Builder() {
    }

    @NonNull
    public Builder setSkus(@NonNull final List<String> skus) {
      // Copies the given list, so later changes to the caller's list don't reach the params.
      // Because the builder's list starts empty, skipping setSkus gives an empty list, never null.
      this.skus = new ArrayList<>(skus);
      return this;
    }

    @NonNull
    public Builder setAppId(final String appId) {
      this.appId = appId;
      return this;
    }

    @NonNull
    public ProductsParams build() {
      return new ProductsParams(this);
    }
  }
}
