package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the LeanCloud SDK's AVIMClient: one client per id. There is no IM server, so open
 * and close succeed at once.
 */
public class AVIMClient {

    private static final Map<String, AVIMClient> sClients = new HashMap<String, AVIMClient>();

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient client = sClients.get(clientId);
        if (client == null) {
            client = new AVIMClient();
            sClients.put(clientId, client);
        }
        return client;
    }

    public void open(AVIMClientCallback callback) {
        callback.done(this, null);
    }

    public void close(AVIMClientCallback callback) {
        callback.done(this, null);
    }
}
