/*
 * A SurfaceView that layout inflation can build through its (Context, AttributeSet) constructor;
 * beyond that it only adds an empty surfaceDestroyed method.
 */
package com.sollenix.extend.opengl.common.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 视频显示用的 SurfaceView。
 */
public class VideoSurface extends SurfaceView {

    public VideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 本视图不持有解码或渲染资源，销毁时没有要释放的
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
