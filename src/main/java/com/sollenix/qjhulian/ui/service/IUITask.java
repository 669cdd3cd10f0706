/*
 * Callback taking an integer state and an optional argument object.
 */
package com.sollenix.qjhulian.ui.service;

public interface IUITask {
    void OnTask(int state, Object arg);
}
