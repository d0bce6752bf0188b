package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the LeanCloud SDK's AVIMClient: one client per id. There is no IM server, so open
 * and close succeed at once; messages reach only an open client (AVIMMessageManager.deliver).
 */
public class AVIMClient {

    private static final Map<String, AVIMClient> sClients = new HashMap<String, AVIMClient>();

    private volatile boolean mOpen;

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient client = sClients.get(clientId);
        if (client == null) {
            client = new AVIMClient();
            sClients.put(clientId, client);
        }
        return client;
    }

    /** The client of this id if it is open, else null. */
    static synchronized AVIMClient openClient(String clientId) {
        AVIMClient client = sClients.get(clientId);
        return client != null && client.mOpen ? client : null;
    }

    public void open(AVIMClientCallback callback) {
        mOpen = true;
        callback.done(this, null);
    }

    public void close(AVIMClientCallback callback) {
        mOpen = false;
        callback.done(this, null);
    }
}
