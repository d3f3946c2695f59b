/*
 * Chosen through PdfView.setPageFitPolicy and applied by PdfFile when it scales each page.
 */
package app.pdf.viewer.view.util;

/**
 * How pages are scaled to the view: to its width, to its height, or to both so that a page shows
 * whole.
 */
public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
