package com.avos.avoscloud.im.v2;

/**
 * Stand-in for the LeanCloud SDK's AVIMConversation. The app only passes it along.
 */
public class AVIMConversation {
}
