package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's GraphResponse: one page only. */
public class GraphResponse {

    public enum PagingDirection {
        NEXT,
        PREVIOUS
    }

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /** All results fit in one page, so there is never a next one. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        return null;
    }
}
