// Stand-in for the Facebook cloud gaming SDK: holds the callback type of its requests.
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public final class DaemonRequest {

    private DaemonRequest() {
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
