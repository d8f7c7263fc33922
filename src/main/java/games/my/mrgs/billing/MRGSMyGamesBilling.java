/*
 * A second billing facade whose getInstance lazily builds one MyGamesBilling in its own static
 * field, using double-checked locking. useAsMainBilling switches MRGSBilling.getInstance() over to
 * this backend.
 */
package games.my.mrgs.billing;

/**
 * MyGames billing, usable beside the main store billing. useAsMainBilling makes it the backend
 * behind MRGSBilling.getInstance().
 */
public abstract class MRGSMyGamesBilling extends MRGSBilling {

    protected static final String TAG = "MRGSMyGamesBilling";

    private static volatile MRGSMyGamesBilling instance;

    /**
     * Needs an initialised MRGService.
     */
    public static MRGSMyGamesBilling getInstance() {
        if (instance == null) {
            synchronized (MRGSMyGamesBilling.class) {
                if (instance == null) {
                    instance = new MyGamesBilling();
                }
            }
        }
        return instance;
    }

    public abstract void useAsMainBilling();
}
