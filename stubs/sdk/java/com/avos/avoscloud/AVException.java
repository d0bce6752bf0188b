package com.avos.avoscloud;

/**
 * Stand-in for the LeanCloud SDK's AVException, the error type its callbacks receive.
 */
public class AVException extends Exception {
}
