/*
 * Holds one result for an IResponseDataCallBack. The service fills it from a reply's RC and PL,
 * and the test's onError builds one from an error code and message.
 */
package com.evdevan.sdk.bean;

import net.minidev.json.JSONObject;

/** What a call's callback gets: the reply's RC and PL (or the manager's own code and info). */
public class ResponseData {
    private int responseCode;
    private JSONObject responseData;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public JSONObject getResponseData() {
        return responseData;
    }

    public void setResponseData(JSONObject responseData) {
        this.responseData = responseData;
    }
}
