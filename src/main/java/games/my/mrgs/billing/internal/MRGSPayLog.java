/*
 * Accumulates timestamped billing log lines in one process-wide buffer and can send them to the
 * server as a "HandleException" request. The static log helpers write each message both into the
 * buffer and to MRGSLog. The buffer keeps growing until clear or sendToServer empties it. clear
 * first sends the buffer if the sendForce flag was raised through setSendForce, then lowers the
 * flag. Buffer and flag access locks on the singleton instance, while instance() locks on the
 * class object.
 */
package games.my.mrgs.billing.internal;

import android.os.Bundle;
import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

/**
 * Буфер логов операций платежа с отметками времени.
 */
public final class MRGSPayLog {
    private static final String TAG = "MRGSPayLog";

    /**
     * Each appended entry has the shape "[yyyy:MM:dd HH:mm:ss] <pid> - [tag]:msg" followed by
     * "\n"; there is no space between "]:" and the message.
     */
    private final StringBuffer _buff = new StringBuffer();
    private boolean _sendForce = false;

    /**
     * Created lazily in instance() under the class lock.
     */
    private static MRGSPayLog _instance;

    private MRGSPayLog() {
    }

    /**
     * Синглетон.
     *
     * @return Инстенс класс.
     */
    public static MRGSPayLog instance() {
        synchronized (MRGSPayLog.class) {
            if (_instance == null) {
                _instance = new MRGSPayLog();
            }
            return _instance;
        }
    }

    public static void log(String tag, String msg) {
        instance().add(tag, msg);
        MRGSLog.d(tag + msg);
    }

    public static void log(String tag, String msg, MRGSBillingProduct product) {
        final String productInfo;
        // A null product still produces a log line, using fixed text instead of the product
        // description.
        if (product == null) {
            productInfo = "MRGSPurchaseItem is (null)";
        } else {
            productInfo = product.toString();
        }
        instance().add(tag, msg + " " + productInfo);
        MRGSLog.d(tag + msg + " " + productInfo);
    }

    /**
     * Добавляет в буфер строку.
     *
     * @param tag Тэг сообщения.
     * @param msg Сообщение
     */
    public void add(String tag, String msg) {
        synchronized (this) {
            final String date;
            Calendar calendar = Calendar.getInstance();
            // A new SimpleDateFormat is built on each call inside the lock, using the device's
            // default time zone from Calendar.getInstance().
            date = new SimpleDateFormat("[yyyy:MM:dd HH:mm:ss] ").format(calendar.getTime());
            Log.d(TAG, "add: [" + tag + "]: " + msg);
            _buff.append(date)
                    .append(android.os.Process.myPid())
                    .append(" - ")
                    .append("[").append(tag).append("]:")
                    .append(msg)
                    .append("\n");
        }
    }
    public static void setSendForce() {
        MRGSPayLog.instance().sendForce(true);
    }
    /**
     * Чистит логи. Если флаг sendForce был установлен в true,
     * то шлет логи до того, как очистить их.
     */
    public void clear() {
        synchronized (this) {
            // Sending happens before the wipe so that forced content reaches the server. Lowering
            // the flag means one setSendForce call triggers only one forced send.
            if (isSendForce()) {
                sendToServer("Force send info");
                sendForce(false);
            }
            _buff.setLength(0);
        }
    }

    public boolean isSendForce() {
        synchronized (this) {
            return _sendForce;
        }
    }

    /**
     * Устанавливает флаг принудительной отправки логов при очистке.
     *
     * @param sendForce Вкл./Выкл.
     */
    public void sendForce(boolean sendForce) {
        synchronized (this) {
            _sendForce = sendForce;
        }
    }

    /**
     * Отправляет накопленные логи на сервер и очищает буфер.
     *
     * @param title Заголовок сообщения.
     */
    public void sendToServer(String title) {
        synchronized (this) {
            // The title becomes the first line of the Description field.
            _buff.insert(0, title + "\n");
            MRGSMap req = new MRGSMap();
            // The GET part carries the action name. The POST part carries the whole log as
            // Description and this class's tag as Reason.
            req.put("GET", new MRGSMap("action", "HandleException"));
            MRGSMap json = new MRGSMap();
            json.put("Description", _buff.toString());
            json.put("Reason", TAG);

            req.put("POST", json);

            // The buffer is emptied only after its text has been copied into the request, so the
            // queued request keeps the log.
            _buff.setLength(0);
            MRGSTransferManager.addToSendingBuffer(req);
        }
    }

    /**
     * Renders each entry as "key"="value" followed by ", ", including a trailing ", ". For
     * example, {a:1} becomes "a"="1", with the separator after it. A null bundle gives "(null)"
     * and an empty bundle gives "".
     */
    static String convert(Bundle b) {
        if (b == null) return "(null)";
        StringBuilder sb = new StringBuilder();
        Set<String> keySet = b.keySet();
        for (String key : keySet) {
            sb.append('"').append(key)
                    .append("\"=\"").append(b.get(key))
                    .append("\", ");
        }
        return sb.toString();
    }
}
