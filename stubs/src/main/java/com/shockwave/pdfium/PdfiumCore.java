/*
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfiumCore: pdfium's native code is built for
 * Android devices only, so these machines use a stand-in that hands on to Apache PDFBox; only the
 * members the SDK calls.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Opens documents and renders their pages. Page sizes are in pixels at the screen density, as
 * pdfium gives them.
 */
public class PdfiumCore {

    private final int currentDpi;

    public PdfiumCore(Context ctx) {
        currentDpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Reads the whole file and closes fd. A wrong password throws PDFBox's
     * InvalidPasswordException, an IOException.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // Pdfium keeps fd open until closeDocument and throws its own PdfPasswordException on a
        // bad password; here fd is released now, and code catching PdfPasswordException misses the
        // failure.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return new PdfDocument(Loader.loadPDF(new RandomAccessReadBuffer(in), password));
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /**
     * PDFBox reads a page when it is asked for, so this only looks the page up; the handle is its
     * index.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
        return pageIndex;
    }

    /**
     * The crop box as shown, that is turned by the page rotation.
     */
    public Size getPageSize(PdfDocument doc, int index) {
        float[] size = pointSize(doc.document.getPage(index));
        return new Size((int) (size[0] * currentDpi / 72), (int) (size[1] * currentDpi / 72));
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY with its top left corner at (startX, startY)
     * of the bitmap, on white. Bitmap pixels outside the page are left transparent.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // PDFBox clears the page to the background colour before it draws.
        graphics.setBackground(Color.WHITE);
        graphics.translate(startX, startY);
        float[] size = pointSize(doc.document.getPage(pageIndex));
        try {
            // Annotations are drawn too, whereas pdfium's seven-argument call leaves them out.
            doc.renderer.renderPageToGraphics(pageIndex, graphics, drawSizeX / size[0], drawSizeY / size[1]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        // TYPE_INT_ARGB pixels are Android color ints.
        bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static float[] pointSize(PDPage page) {
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0
                ? new float[] {box.getWidth(), box.getHeight()}
                : new float[] {box.getHeight(), box.getWidth()};
    }
}
