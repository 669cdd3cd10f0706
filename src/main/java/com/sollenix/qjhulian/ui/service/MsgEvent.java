/*
 * Integer constants 0 to 7 naming event kinds; each value is distinct.
 */
package com.sollenix.qjhulian.ui.service;

public interface MsgEvent {
     int EAT_MD = 0;
     int EAT_IVP = 1;
     int EAT_IO_IN = 2;
     int EAT_IO_OUT = 3;
     int EAT_Human = 4;
     int EAT_HumanFace = 5;
     int EAT_CarNo = 6;
     int EAT_CarSharp = 7;
}
