package com.avos.avoscloud.im.v2;

/**
 * Stand-in for the LeanCloud SDK's AVIMMessage: a message with a text content.
 */
public class AVIMMessage {

    private String mContent;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }
}
