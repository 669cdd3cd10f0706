/*
 * Listener that receives Android Message objects and returns a boolean.
 */
package com.sollenix.qjhulian.ui.service;

import android.os.Message;

public interface IUIMessage {
    boolean  OnUIMessage(Message msg);

}
