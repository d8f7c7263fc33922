/*
 * Immutable holder for one purchase: the product, app and user ids, payload, MyGames auth token,
 * device id, country, language, app version name and code, and store title, filled through its
 * Builder. build() copies every field into a new object, so one builder can be changed and built
 * again without touching params built earlier.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

/**
 * Everything the web market needs for one purchase. Any value may be null.
 */
public final class PurchaseParams {

  private final Product product;
  private final String appId;
  private final String userId;
  private final String developerPayload;
  /**
   * Set through the builder's setMyGameAuthToken, whose name differs from this field and its
   * getter.
   */
  private final String myGamesAuthToken;
  private final String deviceId;
  private final String country;
  private final String language;
  private final String appVersionName;
  /**
   * The app version code is kept as a String, not an int.
   */
  private final String appVersionCode;
  private final String storeTitle;

  /**
   * Each builder field is copied once here and none is checked, so a params object without a
   * product or app id can be built.
   */
  private PurchaseParams(@NonNull final Builder builder) {
    product = builder.product;
    appId = builder.appId;
    userId = builder.userId;
    developerPayload = builder.developerPayload;
    myGamesAuthToken = builder.myGamesAuthToken;
    deviceId = builder.deviceId;
    country = builder.country;
    language = builder.language;
    appVersionName = builder.appVersionName;
    appVersionCode = builder.appVersionCode;
    storeTitle = builder.storeTitle;
  }

  @NonNull
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Every getter returns the value set on the builder, or null when that setter was never called.
   */
  public Product getProduct() {
    return product;
  }

  public String getAppId() {
    return appId;
  }

  public String getUserId() {
    return userId;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  public String getMyGamesAuthToken() {
    return myGamesAuthToken;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getCountry() {
    return country;
  }

  public String getLanguage() {
    return language;
  }

  public String getAppVersionName() {
    return appVersionName;
  }

  public String getAppVersionCode() {
    return appVersionCode;
  }

  public String getStoreTitle() {
    return storeTitle;
  }

  /**
   * Mutable staging for PurchaseParams: every field starts null and each setter overwrites the
   * previous value, so calling a setter twice keeps only the last value.
   */
  public static final class Builder {

    private Product product;
    private String appId;
    private String userId;
    private String developerPayload;
    private String myGamesAuthToken;
    private String deviceId;
    private String country;
    private String language;
    private String appVersionName;
    private String appVersionCode;
    private String storeTitle;

    private Builder() {
    }

    @NonNull
    public Builder setProduct(final Product product) {
      this.product = product;
      return this;
    }

    @NonNull
    public Builder setAppId(final String appId) {
      this.appId = appId;
      return this;
    }

    @NonNull
    public Builder setUserId(final String userId) {
      this.userId = userId;
      return this;
    }

    @NonNull
    public Builder setDeveloperPayload(final String developerPayload) {
      this.developerPayload = developerPayload;
      return this;
    }

    /**
     * Stores into myGamesAuthToken despite the shorter method name.
     */
    @NonNull
    public Builder setMyGameAuthToken(final String myGamesAuthToken) {
      this.myGamesAuthToken = myGamesAuthToken;
      return this;
    }

    @NonNull
    public Builder setDeviceId(final String deviceId) {
      this.deviceId = deviceId;
      return this;
    }

    @NonNull
    public Builder setCountry(final String country) {
      this.country = country;
      return this;
    }

    @NonNull
    public Builder setLanguage(final String language) {
      this.language = language;
      return this;
    }

    @NonNull
    public Builder setAppVersionName(final String appVersionName) {
      this.appVersionName = appVersionName;
      return this;
    }

    @NonNull
    public Builder setAppVersionCode(final String appVersionCode) {
      this.appVersionCode = appVersionCode;
      return this;
    }

    @NonNull
    public Builder setStoreTitle(final String storeTitle) {
      this.storeTitle = storeTitle;
      return this;
    }

    /**
     * Returns a new object on each call, so two builds from one builder are separate instances
     * holding the values current at build time.
     */
    @NonNull
    public PurchaseParams build() {
      return new PurchaseParams(this);
    }
  }
}
