/*
 * Single-method callback interface that hands its implementer an int event code.
 */
package com.sollenix.qjhulian.ui.dlg;

public interface ICapturePic {
    public void OnCapturePic(int nEvt);
}
