/*
 * Records which transaction ids have already been sent for which user, so that the same id and
 * user pair can be recognised again. The list persists as encoded JSON in transactions.dat under
 * the pasteboard path. The constructor loads the file, isTransactionSent checks membership, and
 * saveTransaction appends an entry and rewrites the whole file. Both of those methods touch the
 * list only while holding one lock.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.nio.charset.Charset;

class MRGSBillingTransactions {

    private final Object transactionsLock = new Object();

    /**
     * Each entry is a map with keys transaction and userId; lookups build an identical map and ask
     * the list whether it contains one.
     */
    private MRGSList sentTransactions;

    public MRGSBillingTransactions() {
        Optional<MRGSList> loaded = loadTransactionsList();
        sentTransactions = loaded.isPresent() ? loaded.get() : new MRGSList();
    }

    public String getTransactionsdPath() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }

    public boolean isTransactionSent(String transactionId, String userId) {
        boolean ret = false;
        // An empty id or user returns false without touching the list or the file.
        if (!MRGSStringUtils.isEmpty(transactionId) && !MRGSStringUtils.isEmpty(userId)) {
            synchronized (transactionsLock) {
                // if sentTransactions is empty - maybe it was not loaded earlier
                if (sentTransactions == null || sentTransactions.size() == 0) {
                    Optional<MRGSList> loaded = loadTransactionsList();
                    sentTransactions = loaded.isPresent() ? loaded.get() : new MRGSList();
                }

                MRGSMap finder = new MRGSMap();
                finder.addObject("transaction", transactionId);
                finder.addObject("userId", userId);
                ret = sentTransactions.contains(finder);
            }
        }

        return ret;
    }

    public Optional<MRGSList> loadTransactionsList() {
        MRGSLog.function();

        byte[] buffer = MRGSFileManager.readFile(getTransactionsdPath());
        // A missing file, a failed decode or JSON that does not parse into a list all end as an
        // empty Optional.
        if (buffer == null) {
            return Optional.empty();
        }

        byte[] ret = MRGS.decode(buffer, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        if (ret == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }

        String str = new String(ret, Charset.forName("utf-8"));

        return  Optional.ofNullable(MRGSJson.listWithString(str));
    }

    public void saveTransaction(String transactionId, String userId) {
        MRGSLog.function();

        // Only the transaction id is checked here, so an entry with an empty userId can be stored,
        // but it can never match a lookup because isTransactionSent rejects an empty user.
        if (!MRGSStringUtils.isEmpty(transactionId)) {
            synchronized (transactionsLock) {

                MRGSMap map = new MRGSMap();
                map.addObject("transaction", transactionId);
                map.addObject("userId", userId);
                sentTransactions.add(map);

                // The whole list is rewritten on each save, inside the lock, so that concurrent
                // saves cannot interleave their file writes.
                saveTransactionsList(sentTransactions);
            }
        }
    }

    public void saveTransactionsList(MRGSList list) {
        MRGSLog.function();

        // An empty list is never written, which leaves any existing file on disk unchanged.
        if (list == null || list.size() == 0) {
            return;
        }

        String str = MRGSJson.stringWithList(list);
        byte[] origin = str.getBytes(Charset.forName("utf-8"));
        byte[] encode = MRGS.encode(origin, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());

        MRGSFileManager.writeFile(encode, getTransactionsdPath());
    }

}
