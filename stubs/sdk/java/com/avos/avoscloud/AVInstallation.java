package com.avos.avoscloud;

/**
 * Stand-in for the LeanCloud SDK's AVInstallation. The channels live in PushService, so saving
 * sends nothing.
 */
public class AVInstallation {

    private static final AVInstallation sCurrent = new AVInstallation();

    public static AVInstallation getCurrentInstallation() {
        return sCurrent;
    }

    public void saveInBackground() {
    }
}
