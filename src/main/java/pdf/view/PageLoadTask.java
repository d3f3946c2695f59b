/*
 * Opens a PDF document off the main thread and builds a PdfFile from it with the view's layout
 * settings, then reports the outcome to the view. doInBackground catches any Throwable and returns
 * it instead of throwing. onPostExecute therefore gets either an error or null, and null means
 * result is set.
 */
package pdf.view;

import android.os.AsyncTask;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import app.pdf.viewer.view.source.DocumentSource;

class PageLoadTask extends AsyncTask<Void, Void, Throwable> {

    private DocumentSource source;

    private String password;

    private PdfiumCore core;

    private int[] pageIndices;

    private boolean cancelled;

    private PdfView view;

    private PdfFile result;

    PageLoadTask(DocumentSource source, String password, int[] pageIndices, PdfView view, PdfiumCore core) {
        this.source = source;
        this.pageIndices = pageIndices;
        this.cancelled = false;
        this.view = view;
        this.password = password;
        this.core = core;
    }

    private Size getViewSize() {
        return new Size(view.getWidth(), view.getHeight());
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try {
            PdfDocument document = source.open(view.getContext(), core, password);
            // View size, fit policy, swipe direction, spacing and fit-each-page flag are read from
            // the view on the background thread at this moment.
            result = new PdfFile(core, document, view.getPageFitPolicy(),
                    getViewSize(), pageIndices, view.isSwipeVertical(), view.getSpacingPx(),
                    view.isFitEachPage());
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    @Override
    protected void onPostExecute(Throwable t) {
        if (t != null) {
            view.onLoadError(t);
            return;
        }
        // Errors reach the view even after onCancelled, but a successful result is delivered only
        // while cancelled is still false.
        if (!cancelled) {
            view.onLoadComplete(result);
        }
    }

    @Override
    protected void onCancelled() {
        cancelled = true;
    }
}
