/*
 * Stand-in for pdfium-android's com.shockwave.pdfium.util.Size: pdfium's native code is built for
 * Android devices only, so these machines use a stand-in that hands on to Apache PDFBox; only the
 * members the SDK calls.
 */
package com.shockwave.pdfium.util;

/**
 * A width and a height in whole pixels.
 */
public class Size {

    private final int width;

    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
