/*
 * Stand-in for Google Play services' Barcode (play-services-vision is not served): the value that
 * the detector read.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
