package com.sollenix.qjhulian.ui.mycar;

/**
 * Result of getDevParams: onSuccess after code 0, onFailure for other codes or unreadable replies.
 */
public interface DevParamCallback {
    void onSuccess();
    void onFailure();
}
