/*
 * onStart and onStop mirror the app activity's own start and stop.
 */
package games.my.mrgs.billing;

/**
 * A backend that follows the app's activity start and stop, forwarded by MRGSBillingModule.
 */
interface OnLifecycleListener {
    void onStart();
    void onStop();
}
