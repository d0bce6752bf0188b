package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;

/**
 * Stand-in for the LeanCloud SDK's AVIMClientCallback, told when a client has opened or closed.
 */
public abstract class AVIMClientCallback {

    public abstract void done(AVIMClient client, AVException e);
}
