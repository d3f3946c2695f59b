/*
 * Lets PdfView drive a handle the app supplies without knowing its views: setScroll is called on
 * each drag step, and hide when a touch ends with no animation running.
 */
package pdf.view;

/**
 * A handle the app shows beside a PdfView. The view reports where a drag has scrolled to; the
 * scroll handle is hidden when a fling or a drag ends.
 */
public interface ScrollHandle {

    /**
     * Shows the handle at position: 0 at the document's start, 1 at its end.
     */
    void setScroll(float position);

    void hide();
}
