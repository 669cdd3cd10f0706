/*
 * Click callback carrying an event type and one integer argument.
 */
package com.sollenix.qjhulian.ui.service;

public interface ICommEvent {
    void OnEventClick(int nEventType, int arg1);

}
