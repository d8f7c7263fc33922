// Stand-in for the AppsFlyer SDK's OneLink task; only its listener type is used.
package com.appsflyer;

public class CreateOneLinkHttpTask {

    public interface ResponseListener {
        void onResponse(String link);

        void onResponseError(String error);
    }
}
