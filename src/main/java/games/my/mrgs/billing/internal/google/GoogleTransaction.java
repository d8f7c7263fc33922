/*
 * Transaction record that adds a transaction time, which TransactionStorage uses to expire cached
 * entries. The public constructor stamps MRGS.timeUnix() at creation, while the package
 * constructor takes an explicit time. fromJson and toJson carry the time under the transactionTime
 * key alongside the base fields.
 */
package games.my.mrgs.billing.internal.google;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleTransaction extends Transaction {

    private static final String J_TRANSACTION_TIME = "transactionTime";

    private static final String TAG = "GoogleTransaction";
    private long transactionTime;

    public GoogleTransaction(String transactionId, String userId){
        super(transactionId, userId);
        transactionTime = MRGS.timeUnix();
    }

    GoogleTransaction(String transactionId, String userId, long transactionTime){
        super(transactionId, userId);

        this.transactionTime = transactionTime;
    }

    private GoogleTransaction(JSONObject json) {
        super(json);

        // A stored entry without transactionTime reads as 0, so TransactionStorage's age check
        // treats it as expired.
        transactionTime = json.optLong(J_TRANSACTION_TIME);
    }

    public static GoogleTransaction fromJson(JSONObject json) {
        return new GoogleTransaction(json);
    }

    public long getTransactionTime(){
        return transactionTime;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.put(J_TRANSACTION_TIME, transactionTime);
        } catch (JSONException e) {
            // If put fails, the error is logged and the base JSON is returned without the time,
            // which then reads back as 0.
            MRGSLog.error(TAG + " " + e);
        }

        return json;
    }
}
