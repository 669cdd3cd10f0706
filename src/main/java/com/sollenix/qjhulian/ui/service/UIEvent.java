/*
 * Integer event codes shared across the UI, grouped by range. Device and signalling requests are
 * in the hundreds, lens and direction controls around 1000, video actions around 2000, tabs at
 * 3000, and bind, unbind and password at 5000.
 */
package com.sollenix.qjhulian.ui.service;

public interface UIEvent{
    int LocalDevNotify = 0;
    int OpenLocalDevVideo = 1;
    int nNeedConnectedServer = 10;
    int GetUserDevList = 200;
    int nUpdateRemoteDev = 201;
    int GetDevSdp = 300;
    int GetDevCandis = 301;
    int ReqVideoChnloadAudio = 302;
    int ReqVideoChnDevTalk = 303;

    int P2P_Err = 1011;

    /**
     * Direction codes run 1000 to 1003, and the zoom and focus pairs below run 1010 to 1013.
     */
    int Ptz_Left = 1000;
    int Ptz_Right = 1001;
    int Ptz_Top = 1002;
    int Ptz_Down = 1003;
    int AF_ZoomIn = 1011;
    int AF_ZoomFar = 1010;
    int AF_FocusIn = 1013;
    int AF_FocusFar = 1012;
    int nVideo_Screenshot = 2000;
    int nDev_Audio = 2001;
    int nDev_Voice = 2002;
    int nDevRecordVideo = 2003;
    int nDevChangeVideoQuaTip = 2101;
    int nVideoFullMaxTip = 2102;

    int nTabPtz = 3000;
    int nTabMsg = 3001;

    /**
     * Storage and configuration requests use the block from 310 to 334, apart from the signalling
     * codes 300 to 303.
     */
    int ReqGetDevSd = 310;
    int ReqGetFsByTime = 311;

    int ReqGetDevIpInfo = 320;
    int ReqSetDevIpInfo = 321;
    int ReqGetStoreInfo = 322;
    int ReqSetStoreInfo = 323;
    int ReqGetIoAlaEvent = 324;
    int ReqSetIoAlaEvent = 325;
    int UserMsgNotify = 326;
    int ReqDevAiCfg = 327;
    int ReqDevSetAICfg = 328;
    int ReqGetCheckReg = 329;
    int ReqSetCheckReg = 330;
    int ReqGetAITimeCtl = 331;
    int ReqSetAITimeCtl = 332;
    int ReqGetStoreTimeCtl = 333;
    int ReqSetStoreTimeCtl = 334;

    /**
     * Account and binding actions use their own range starting at 5000.
     */
    int nUnbindDev = 5000;
    int nBindDev = 5001;
    int nUpdatePass = 5002;



}
