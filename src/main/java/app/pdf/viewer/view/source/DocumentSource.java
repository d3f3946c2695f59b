/*
 * Lets PdfView load a document from any origin through one open call that returns a pdfium
 * document, passing the password for encrypted files.
 */
package app.pdf.viewer.view.source;

import android.content.Context;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

/**
 * Where a document comes from. open runs off the main thread.
 */
public interface DocumentSource {

    PdfDocument open(Context context, PdfiumCore core, String password) throws IOException;
}
