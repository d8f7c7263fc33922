/*
 * Keeps Google transactions in memory and in an encoded file under the MRGS pastboard path.
 * isExist uses them to tell whether a transaction ID was already seen for a user within the last
 * ten days. read decodes the file with the key from getEncryptKey and parses a JSON array of
 * GoogleTransaction. save serialises, encodes and writes the whole list. isExist and write lock on
 * the instance. isExist loads from disk only when the in-memory list is empty, and write appends
 * one entry and then rewrites the full file.
 */
package games.my.mrgs.billing.internal.google;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.Storage;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class TransactionStorage implements Storage<List<GoogleTransaction>> {

    private static final String TAG = "TransactionStorage";
    /**
     * Ten days in seconds, 864000, compared against the difference of two MRGS.timeUnix values.
     */
    private static final long CACHE_TIME_MAX = TimeUnit.DAYS.toSeconds(10L);
    // Placeholder: the masked key bytes go here.
    private static final int[] ENCRYPT_KEY = new int[64];
    /**
     * In-memory cache, replaced wholesale by loadData and appended to by write.
     */
    private List<GoogleTransaction> transactions = new ArrayList<>();

    // Unmasks the stored key: each value is XOR-ed with (index + 39).
    private String getEncryptKey() {
        StringBuilder keyBuilder = new StringBuilder();
        for (int i = 0; i < TransactionStorage.ENCRYPT_KEY.length; ++i) {
            keyBuilder.append((char) (TransactionStorage.ENCRYPT_KEY[i] ^ (i + 39)));
        }
        return keyBuilder.toString();
    }

    private String getStorageFile() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }

    private boolean isNotExpired(GoogleTransaction transaction) {
        long curTime = MRGS.timeUnix();
        long transTime = transaction.getTransactionTime();
        long delta = curTime - transTime;
        // The comparison is strict. A transaction stamped at 1,000,000 is still valid at 1,863,999
        // (delta 863,999) but expired at 1,864,000, where the delta equals the limit.
        return delta < CACHE_TIME_MAX;
    }

    public boolean isExist(String transactionId, String userId) {
        synchronized(this) {
            boolean res = false;

            // An empty transaction ID or user ID returns false without touching the cache or the
            // disk.
            if (!MRGSStringUtils.isEmpty(transactionId) && !MRGSStringUtils.isEmpty(userId)){
                GoogleTransaction trans = null;

                // The file is read only while the cache is empty, so an empty file is read again
                // on every lookup.
                if (transactions.isEmpty()) {
                    loadData();
                }

                for (GoogleTransaction item : transactions){
                    if (item.getTransactionId().equals(transactionId) &&
                        item.getUserId().equals(userId)){
                        trans = item;
                        break;
                    }
                }

                // Only the first entry matching both IDs decides the result. If that entry has
                // expired, the answer is false even when a later entry matches.
                res = (trans != null && isNotExpired(trans));
            }

            return res;
        }
    }

    public void loadData(){
        List<GoogleTransaction> tmpTransactions = read();

        transactions = tmpTransactions;
    }

    @Override
    public List<GoogleTransaction> read() {
        MRGSLog.function();

        List<GoogleTransaction> transactions = null;

        byte[] encodeTransData  = MRGSFileManager.readFile(getStorageFile());
        // A missing file, a failed decode and malformed JSON all give an empty list, so read never
        // returns null.
        if (encodeTransData == null) {
            transactions = new ArrayList<>();
        } else {
            byte[] decodeTransData = MRGS.decode(encodeTransData, getEncryptKey().getBytes());
            if (decodeTransData == null) {
                MRGSLog.error(TAG + " cannot decode transactions");

                transactions = new ArrayList<>();
            } else {
                transactions = new ArrayList<>();

                String jsonStr = new String(decodeTransData, Charset.forName("utf-8"));
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        GoogleTransaction transaction = GoogleTransaction.fromJson(jsonArray.getJSONObject(i));
                        transactions.add(transaction);
                    }
                } catch (JSONException e) {
                    MRGSLog.error(TAG + " cannot create JSONArray, cause: " + e);

                    // Entries parsed before the error are discarded along with the rest.
                    transactions = new ArrayList<>();
                }
            }
        }

        return transactions;
    }

    @Override
    public void save(List<GoogleTransaction> entry) {
        MRGSLog.function();

        // An empty list writes nothing and leaves any existing file unchanged.
        if (!entry.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (GoogleTransaction tr : entry) {
                jsonArray.put(tr.toJson());
            }

            // The whole list is rewritten each time as UTF-8 JSON, encoded with the same key that
            // read uses.
            MRGSFileManager.writeFile(MRGS.encode(jsonArray.toString().getBytes(Charset.forName("utf-8")), getEncryptKey().getBytes()), getStorageFile());
        }
    }

    public void write(GoogleTransaction transaction) {
        synchronized (this) {
            MRGSLog.function();

            // Transactions with an empty ID are ignored. Duplicates are appended, because no
            // existence check is made here.
            if (MRGSStringUtils.isNotEmpty(transaction.getTransactionId())) {
                transactions.add(transaction);
                // save runs while the instance lock is held, so isExist and other write calls
                // cannot change the list during serialisation.
                save(transactions);
            }
        }
    }
}
