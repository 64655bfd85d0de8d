/*
 * Builds QR code bitmaps: a Builder collects text, colours and side, create encodes with zxing and
 * paints each module, and into also sets the result on an ImageView.
 */
package com.dalteria.common.rxtools.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes a text as a QR code bitmap with zxing: RxQRCode.builder(text).codeSide(600).into(view).
 */
public class RxQRCode {

    public static Builder builder(String content) {
        return new Builder(content);
    }

    public static class Builder {
        private final String content;
        /**
         * Colours are ARGB ints; the defaults are opaque white for the background and opaque black
         * for the modules.
         */
        private int backColor = 0xFFFFFFFF;
        private int codeColor = 0xFF000000;
        private int codeSide = 800;

        private Builder(String content) {
            this.content = content;
        }

        public Builder backColor(int backColor) {
            this.backColor = backColor;
            return this;
        }

        public Builder codeColor(int codeColor) {
            this.codeColor = codeColor;
            return this;
        }

        public Builder codeSide(int codeSide) {
            this.codeSide = codeSide;
            return this;
        }

        public Bitmap into(ImageView imageView) {
            Bitmap bitmap = create();
            // On encoding failure the view is left as it was and null is returned.
            if (bitmap != null) imageView.setImageBitmap(bitmap);
            return bitmap;
        }

        public Bitmap create() {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // The quiet zone around the code is one module wide.
            hints.put(EncodeHintType.MARGIN, 1);
            try {
                BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, codeSide, codeSide, hints);
                // The size is read back from the matrix rather than taken as codeSide, since the
                // matrix can be larger when the code needs more modules than the requested pixels.
                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Row-major order, y * width + x, which is the order createBitmap expects
                        // for its pixel array.
                        pixels[y * width + x] = matrix.get(x, y) ? codeColor : backColor;
                    }
                }
                return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            } catch (WriterException e) {
                // A WriterException, for example from text too long for a QR code, yields null.
                return null;
            }
        }
    }
}
