// Stand-in for the Amazon In-App Purchasing API: id that pairs a request with its response.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

    /**
     * There is no toString() here, so it prints as a plain Object; the library's RequestId prints
     * its id.
     */
    private final String id;

    public RequestId() {
        id = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RequestId && id.equals(((RequestId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
