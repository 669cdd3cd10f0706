/*
 * Receives one frame for a device as separate Y, U and V planes, with their lengths and size.
 */
package com.sollenix.qjhulian.ui.service;

public interface IVideoListener {
    public void  OnFrame(String devId, int type,
                         int nW, int nH,
                         byte[] dataY, int yLen,
                         byte[] dataU, int uLen,
                         byte[] dataV, int vLen);
}
