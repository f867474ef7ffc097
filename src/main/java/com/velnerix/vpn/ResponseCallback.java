/*
 * Receives a request outcome: an IOException, a JSON result or a text message.
 */
package com.velnerix.vpn;

import java.io.IOException;

import org.json.JSONObject;

public interface ResponseCallback {
    void onFailure(IOException e);
    void onSuccess(JSONObject jsonObject);

    void onMessage(String message);
}
