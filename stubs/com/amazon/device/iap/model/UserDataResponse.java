// Stand-in for the Amazon In-App Purchasing API: answer to a user data request (never requested here).
package com.amazon.device.iap.model;

/**
 * Empty here; the library's response carries a request id, a status and the user data.
 */
public final class UserDataResponse {
}
