package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the LeanCloud SDK's AVIMMessageManager. It keeps the default handler. deliver is
 * the IM service's side: the app's server stand-in sends a message to a client id through it.
 * dispatchMessage hands a message to the handler at once (the teacher side's messages in tests).
 */
public class AVIMMessageManager {

    private static AVIMMessageHandler sDefaultHandler;

    public static synchronized void registerDefaultMessageHandler(AVIMMessageHandler handler) {
        sDefaultHandler = handler;
    }

    /** Hands a text message to the handler on the main thread, as the SDK does, if a client of that id is open. */
    public static void deliver(String clientId, String content) {
        final AVIMClient client = AVIMClient.openClient(clientId);
        if (client == null) {
            return;
        }
        final AVIMMessage message = new AVIMMessage();
        message.setContent(content);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatchMessage(message, new AVIMConversation(), client);
            }
        });
    }

    public static void dispatchMessage(AVIMMessage message, AVIMConversation conversation,
            AVIMClient client) {
        AVIMMessageHandler handler;
        synchronized (AVIMMessageManager.class) {
            handler = sDefaultHandler;
        }
        if (handler != null) {
            handler.onMessage(message, conversation, client);
        }
    }
}
