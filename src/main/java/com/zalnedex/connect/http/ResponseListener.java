/*
 * Callback pair through which JsonFetcher reports a parsed response or an error message.
 */
package com.zalnedex.connect.http;

import org.json.JSONObject;

public interface ResponseListener {
    void onSuccess (JSONObject response);
    void onError (String response);
}
