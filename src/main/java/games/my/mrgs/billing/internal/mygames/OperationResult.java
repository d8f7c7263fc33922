/*
 * Immutable result code and message built through its Builder; the constructor copies both values
 * once, so reusing or changing the builder later does not affect results already built.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

/**
 * Response codes: 0 - ok, 1 - canceled by user, 5 - purchase failed, 6 - internal error.
 */
public final class OperationResult {

  private final int responseCode;
  private final String responseMessage;

  private OperationResult(@NonNull final Builder builder) {
    responseCode = builder.responseCode;
    responseMessage = builder.responseMessage;
  }

  @NonNull
  public static Builder newBuilder() {
    return new Builder();
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getResponseMessage() {
    return responseMessage;
  }

  @Override
  public String toString() {
    // The message is printed between single quotes, and as null when unset.
    return "OperationResult{responseCode=" + responseCode + ", responseMessage='" + responseMessage + "'}";
  }

  public static final class Builder {

    /**
     * Starts at 0, so a builder whose code is never set builds an ok result; the message stays
     * null unless set.
     */
    private int responseCode;
    private String responseMessage;

    private Builder() {
    }

    @NonNull
    public Builder setResponseCode(final int responseCode) {
      this.responseCode = responseCode;
      return this;
    }

    @NonNull
    public Builder setResponseMessage(final String responseMessage) {
      this.responseMessage = responseMessage;
      return this;
    }

    @NonNull
    public OperationResult build() {
      return new OperationResult(this);
    }
  }
}
