/*
 * Turns an NV21 camera frame into a Bitmap by compressing it to a JPEG with YuvImage and then
 * decoding that JPEG.
 */
package com.sollenix.qjhulian.ui.wsvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

/**
 * 抓拍用：NV21 帧转 Bitmap。
 */
public class RHYuvHelper {

    // 数据不足或转换失败时返回 null
    public static Bitmap NV21ToBitmap(Context context, byte[] nv21, int width, int height) {
        // NV21 holds width*height luma bytes plus half as many chroma bytes. For example, a
        // 640x480 frame needs 307200*3/2 = 460800 bytes.
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2) {
            return null;
        }
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The crop rectangle covers the whole frame, and the JPEG quality is 100.
        if (!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out)) {
            return null;
        }
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
