/*
 * Backends implement startConnection to open their store connection during initialisation.
 */
package games.my.mrgs.billing;

/**
 * A backend that must connect to its store before use. MRGSBillingModule starts it at init.
 */
interface BillingStarter {
    void startConnection();
}
