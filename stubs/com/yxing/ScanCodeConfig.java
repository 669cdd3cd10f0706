// Stand-in for YXing's com.yxing.ScanCodeConfig: starts a scanner screen for result (request code
// 1, through the fragment that asks) and makes QR code bitmaps with ZXing.
package com.yxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class ScanCodeConfig {
    private static final int QUESTCODE = 1;
    private static final int QR_SIZE = 500;

    private final Fragment fragment;

    private ScanCodeConfig(Fragment fragment) {
        this.fragment = fragment;
    }

    public static Builder create(Activity activity, Fragment fragment) {
        return new Builder(fragment);
    }

    public void start(Class<?> scanActivity) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), scanActivity), QUESTCODE);
    }

    /** A QR code of content (UTF-8), black on white, or null when it cannot be encoded. */
    public static Bitmap createQRCode(String content) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
        } catch (WriterException e) {
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The scanner's style and sound; the stand-in scanner has neither. */
    public static class Builder {
        private final Fragment fragment;

        Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder setStyle(int style) {
            return this;
        }

        public Builder setPlayAudio(boolean playAudio) {
            return this;
        }

        public ScanCodeConfig buidler() {
            return new ScanCodeConfig(fragment);
        }
    }
}
