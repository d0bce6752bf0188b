package com.avos.avoscloud.im.v2;

/**
 * Stand-in for the LeanCloud SDK's AVIMMessageHandler, which receives incoming IM messages.
 */
public abstract class AVIMMessageHandler {

    public abstract void onMessage(AVIMMessage message, AVIMConversation conversation,
            AVIMClient client);
}
