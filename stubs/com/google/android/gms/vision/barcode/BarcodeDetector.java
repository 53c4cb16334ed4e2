/*
 * Stand-in for Google Play services' BarcodeDetector (play-services-vision is not served). It
 * really decodes the QR codes in each frame, with ZXing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    protected SparseArray<Barcode> detect(int[] pixels, int width, int height) {
        SparseArray<Barcode> found = new SparseArray<Barcode>();
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            found.put(0, new Barcode(new QRCodeReader().decode(bitmap).getText()));
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        return found;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Only QR codes are read. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
