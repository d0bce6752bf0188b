package com.avos.avoscloud.im.v2;

/**
 * Stand-in for the LeanCloud SDK's AVIMMessageManager. It keeps the default handler; since no IM
 * server sends anything here, dispatchMessage hands a message to that handler.
 */
public class AVIMMessageManager {

    private static AVIMMessageHandler sDefaultHandler;

    public static synchronized void registerDefaultMessageHandler(AVIMMessageHandler handler) {
        sDefaultHandler = handler;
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
