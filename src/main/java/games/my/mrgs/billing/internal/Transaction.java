/*
 * Value object that pairs a transaction id with a user id and converts to and from JSON under the
 * keys "transaction" and "userId". Equality and hashCode use both fields, so equal pairs collapse
 * to one entry when used as set or map keys.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {
    private static final String TAG = Transaction.class.getSimpleName();
    private static final String J_TRANSACTION_ID = "transaction";
    private static final String J_USER_ID = "userId";

    private final String transactionId;
    private final String userId;

    public Transaction(final String transactionId, final String userId) {
        this.transactionId = transactionId;
        this.userId = userId;
    }

    /**
     * Missing keys become "", so objects built with fromJson never hold null fields. The public
     * constructor does not check its arguments, and equals and hashCode dereference both fields,
     * so they need non-null values.
     */
    protected Transaction(@NonNull final JSONObject json) {
        this.transactionId = json.optString(J_TRANSACTION_ID, "");
        this.userId = json.optString(J_USER_ID, "");
    }

    @NonNull
    public static Transaction fromJson(@NonNull final JSONObject json) {
        return new Transaction(json);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing with getClass means an instance of a subclass is never equal to a plain
        // Transaction, even when both fields match.
        if (o == null || this.getClass() != o.getClass()) return false;
        final Transaction that = (Transaction) o;

        return this.transactionId.equals(that.transactionId) && this.userId.equals(that.userId);
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public String getUserId() {
        return this.userId;
    }

    @Override
    public int hashCode() {
        int result = this.transactionId.hashCode();
        // Combines the two field hashes with the usual multiplier of 31, keeping hashCode
        // consistent with equals.
        result = 31 * result + this.userId.hashCode();
        return result;
    }

    @NonNull
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put(J_TRANSACTION_ID, this.transactionId);
            json.put(J_USER_ID, this.userId);
        } catch (final JSONException e) {
            MRGSLog.error(TAG + " " + e);
        }
        return json;
    }
}
