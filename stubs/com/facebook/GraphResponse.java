// Stand-in for the Facebook SDK: the answer to a request (a JSON object or array, or an error).
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject jsonObject;
    private final JSONArray jsonArray;
    private final FacebookRequestError error;

    public GraphResponse(JSONObject jsonObject, JSONArray jsonArray, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.jsonArray = jsonArray;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? error : jsonObject != null ? jsonObject : jsonArray) + "}";
    }
}
