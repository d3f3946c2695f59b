/*
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfDocument: pdfium's native code is built for
 * Android devices only, so these machines use a stand-in that hands on to Apache PDFBox; only the
 * members the SDK calls.
 */
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * An open document: the PDFBox document and the one renderer that draws its pages.
 */
public class PdfDocument {

    final PDDocument document;

    final PDFRenderer renderer;

    PdfDocument(PDDocument document) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
    }
}
