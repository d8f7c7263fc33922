package games.my.mrgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * The deprecated billing strings match the values the purchase events pass to setBilling.
 */
public abstract class MRGService {
    /**
     * <p>Константы для подключение модулей</p>
     */
    @Deprecated
    public static final String BILLING_MY_GAMES = "my-games";
    @Deprecated
    public static final String BILLING_GOOGLE = "google";
    @Deprecated
    public static final String BILLING_AMAZON = "amazon";
    @Deprecated
    public static final String BILLING_SAMSUNG = "samsung";
    @Deprecated
    public static final String BILLING_FACEBOOK_CLOUD = "facebook-cloud";
    @Deprecated
    public static final String BILLING_HUAWEI = "huawei";

    /**
     * Возвращение контекста приложения.
     *
     * @return {@link android.content.Context}
     */
    public static Context getAppContext() {
        // Like the other static helpers, this creates the implementation through getInstance if
        // service() has not run yet. The cast holds because getInstance only ever constructs
        // MRGServiceImpl.
        return ((MRGServiceImpl) getInstance()).getContext();
    }

    /**
     * Возвращение инстанции {@link MRGService}
     *
     * @return {@link MRGService}
     */
    public static MRGService getInstance() {
        // Double-checked locking. The local copy means the fast path reads the volatile field
        // once, and the second check inside the lock stops two threads from both constructing an
        // instance.
        MRGService localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MRGServiceImpl();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public static void mmCookieSend(String[] cookieStrings) {
        ((MRGServiceImpl)getInstance()).mmCookieSendInternal(cookieStrings);
    }

    /**
     * Queues a purchase made outside MRGSBilling for statistics.
     *
     * @throws IllegalArgumentException when one of the event's arguments is null or empty
     */
    public static void sendPurchaseEvent(MRGSPurchaseEvent event) {
        MRGSTransferManager.addToSendingBuffer(event.toRequest());
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ((MRGServiceImpl)getInstance()).onActivityResultInternal(activity, requestCode, resultCode, data);
    }


    /**
     * Инициализация <i>MRGService</i>
     *
     * @param context  - {@link android.content.Context}
     * @param my_appId - AppId игры
     * @param my_appSk - AppSk игры
     */
    public static void service(Context context, String my_appId, String my_appSk) {
        // No server data delegate is registered.
        service(context, my_appId, my_appSk, null);
    }

    /**
     * Инициализация <i>MRGService</i>
     *
     * @param context  - {@link android.content.Context}
     * @param my_appId - AppId игры
     * @param my_appSk - AppSk игры
     * @param delegate - {@link MRGSServerData.MRGSServerDataDelegate}
     *
     */
    public static void service(Context context, String my_appId, String my_appSk, MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, my_appId, my_appSk, delegate);
    }

    /**
     * Инициализация <i>MRGService</i>
     *
     * @param context {@link android.content.Context}
     * @param params see {@link MRGServiceParams}
     *
     */
    public static void service(Context context, MRGServiceParams params) {
        // Passes a null module list and then a null delegate.
        service(context, params, null);
    }

    /**
     * Инициализация <i>MRGService</i>
     *
     * @param context {@link android.content.Context}
     * @param params see {@link MRGServiceParams}
     * @param modulesParams see {@link MRGSModuleParams}
     */
    public static void service(Context context, MRGServiceParams params, List<MRGSModuleParams> modulesParams) {
        service(context, params, modulesParams, null);
    }

    /**
     * Инициализация <i>MRGService</i>
     *
     * @param context {@link android.content.Context}
     * @param params see {@link MRGServiceParams}
     * @param modulesParams see {@link MRGSModuleParams}
     * @param delegate see {@link MRGSServerData.MRGSServerDataDelegate}
     */
    public static void service(Context context, MRGServiceParams params, List<MRGSModuleParams> modulesParams, MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, params, modulesParams, delegate);
    }

    /**
     * Возвращаем состояние запуска приложения
     *
     * @return boolean
     */
    public abstract boolean isInitialized();

    /**
     * Является ли устройство тестовым.
     *
     * @return boolean
     */
    public abstract boolean isTestDevice();

    public abstract boolean isAppActive();

    public abstract boolean isCrashReportEnabled();

    /**
     * Статус подключения Debug.
     *
     * @return boolean
     */
    public abstract boolean isDebuggable();

    /**
     * <p>
     * Возвращение времени сервера.
     * </p>
     *
     * @return int
     */

    public abstract int getServerTime();

    public abstract void checkIntegration();

    public abstract void checkIntegration(final Consumer<MRGSIntegrationCheckResult> callback);

    public abstract Activity getCurrentActivity();

    /**
     * Must stay volatile for the double-checked locking in getInstance, so other threads never see
     * a partly constructed instance.
     */
    private static volatile MRGService instance = null;

}
