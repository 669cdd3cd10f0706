package com.sollenix.qjhulian.ui.frag;

/**
 * WsCarVideo 交给图片摇杆的处理对象；图片摇杆即 JoystickView，指令由它自己发出。
 */
public class JoystickHandler {
}
