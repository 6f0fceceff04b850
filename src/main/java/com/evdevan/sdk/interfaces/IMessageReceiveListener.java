/*
 * The service calls this for any received message whose SN matches no pending request.
 */
package com.evdevan.sdk.interfaces;

import net.minidev.json.JSONObject;

/** Gets each message that the gateway relays to this session: the sender's CID, SN and PL, and its EID. */
public interface IMessageReceiveListener {
    void onReceiveMessage(JSONObject message);
}
