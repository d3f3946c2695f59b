/*
 * Lays out an open pdfium document once, in the constructor, and answers geometry and rendering
 * queries for PdfView. The constructor scales every page to the view with the fit policy and
 * stores each page's zoom-1 size and its start along the swipe axis. getDocSize, getPageBounds and
 * renderPart multiply these by the current zoom. renderPart opens pages as they are first needed
 * and remembers which are open, and the document stays in use until dispose closes it.
 */
package pdf.view;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.SizeF;
import android.util.SparseBooleanArray;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import app.pdf.viewer.view.util.FitPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * An open document laid out for the view: the pages shown, their sizes fitted to the view at zoom
 * 1, and their places one after the other along the swipe axis with spacingPx between them.
 * Pages are numbered in showing order; pageIndices maps them to document pages.
 */
class PdfFile {

    private final PdfiumCore core;

    private final PdfDocument document;

    /**
     * Index i is the showing position and the value is the document page; pageSizes and
     * pageOffsets are indexed by showing position too.
     */
    private final int[] pageIndices;

    private final boolean swipeVertical;

    private final List<SizeF> pageSizes = new ArrayList<>();

    // start of each page along the swipe axis
    private final List<Float> pageOffsets = new ArrayList<>();

    /**
     * Keyed by document page, not showing position, so a page listed twice in pageIndices is still
     * opened only once.
     */
    private final SparseBooleanArray openedPages = new SparseBooleanArray();

    private float maxPageWidth;

    private float maxPageHeight;

    /**
     * Sum of the page lengths along the swipe axis plus the spacing between pages, at zoom 1.
     */
    private float docLength;

    /**
     * pageIndices null shows every page. With fitEachPage each page fits the view by itself;
     * otherwise all share the scale that fits the largest page.
     */
    PdfFile(PdfiumCore core, PdfDocument document, FitPolicy pageFitPolicy, Size viewSize,
            int[] pageIndices, boolean swipeVertical, int spacingPx, boolean fitEachPage) {
        this.core = core;
        this.document = document;
        this.swipeVertical = swipeVertical;
        if (pageIndices == null) {
            // An empty document gives an empty array, a layout with no pages and a docLength of 0.
            pageIndices = new int[core.getPageCount(document)];
            for (int i = 0; i < pageIndices.length; i++) {
                pageIndices[i] = i;
            }
        }
        this.pageIndices = pageIndices;

        List<Size> sizes = new ArrayList<>();
        int largestWidth = 0;
        int largestHeight = 0;
        // Two passes are needed: when pages share one scale, the largest width and height must be
        // known before any page is scaled.
        for (int index : pageIndices) {
            Size size = core.getPageSize(document, index);
            sizes.add(size);
            largestWidth = Math.max(largestWidth, size.getWidth());
            largestHeight = Math.max(largestHeight, size.getHeight());
        }
        for (Size size : sizes) {
            // Example with a 1080x1920 view, policy BOTH and pages 540x720 and 600x800 sharing one
            // scale: widthScale = 1080 / 600 = 1.8, heightScale = 1920 / 800 = 2.4, scale 1.8, so
            // the pages become 972x1296 and 1080x1440.
            float widthScale = (float) viewSize.getWidth() / (fitEachPage ? size.getWidth() : largestWidth);
            float heightScale = (float) viewSize.getHeight() / (fitEachPage ? size.getHeight() : largestHeight);
            float scale = pageFitPolicy == FitPolicy.WIDTH ? widthScale
                    : pageFitPolicy == FitPolicy.HEIGHT ? heightScale : Math.min(widthScale, heightScale);
            SizeF fitted = new SizeF(size.getWidth() * scale, size.getHeight() * scale);
            pageSizes.add(fitted);
            maxPageWidth = Math.max(maxPageWidth, fitted.getWidth());
            maxPageHeight = Math.max(maxPageHeight, fitted.getHeight());
            // Spacing goes only between pages, so n pages add n - 1 gaps. Example swiping
            // vertically with heights 1296 and 1440 and spacing 10: offsets 0 and 1306, docLength
            // 2746.
            if (!pageOffsets.isEmpty()) {
                docLength += spacingPx;
            }
            pageOffsets.add(docLength);
            docLength += swipeVertical ? fitted.getHeight() : fitted.getWidth();
        }
    }

    int getPageCount() {
        return pageIndices.length;
    }

    /**
     * The whole document at zoom, pages centred across the swipe axis.
     */
    SizeF getDocSize(float zoom) {
        // Across the swipe axis the document is as wide as its widest page; narrower pages leave a
        // margin that getPageBounds splits evenly on both sides.
        return swipeVertical ? new SizeF(maxPageWidth * zoom, docLength * zoom)
                : new SizeF(docLength * zoom, maxPageHeight * zoom);
    }

    /**
     * The page's rectangle in the document at zoom.
     */
    RectF getPageBounds(int page, float zoom) {
        SizeF size = pageSizes.get(page);
        // Example: with maxPageWidth 1080, a 972-wide page gets left = (1080 - 972) / 2 = 54 at
        // zoom 1, which becomes 108 at zoom 2.
        float left = swipeVertical ? (maxPageWidth - size.getWidth()) / 2 : pageOffsets.get(page);
        float top = swipeVertical ? pageOffsets.get(page) : (maxPageHeight - size.getHeight()) / 2;
        return new RectF(left * zoom, top * zoom, (left + size.getWidth()) * zoom, (top + size.getHeight()) * zoom);
    }

    /**
     * Renders the part bounds of the page at zoom into a new bitmap of the part's size.
     */
    Bitmap renderPart(int page, RectF bounds, float zoom) {
        SizeF size = pageSizes.get(page);
        // width and height are the whole page at zoom, and the bitmap takes bounds' share of them.
        // Example: a 972x1296 page at zoom 1 with bounds 0.5 to 1 across and 0 to 0.25 down gives
        // a 486x324 bitmap.
        int width = Math.round(size.getWidth() * zoom);
        int height = Math.round(size.getHeight() * zoom);
        Bitmap bitmap = Bitmap.createBitmap(Math.round(width * bounds.width()),
                Math.round(height * bounds.height()), Bitmap.Config.ARGB_8888);
        int index = pageIndices[page];
        // pdfium renders only opened pages, and opening one twice leaks the first.
        if (!openedPages.get(index)) {
            core.openPage(document, index);
            openedPages.put(index, true);
        }
        // The negative start shifts the page so the part's top left corner lands on the bitmap
        // origin, and the rest of the page falls outside it; in the example above the page is
        // drawn at x = -486.
        core.renderPageBitmap(document, bitmap, index, Math.round(-bounds.left * width),
                Math.round(-bounds.top * height), width, height);
        return bitmap;
    }

    void dispose() {
        // Every other method uses the document, so none may be called after this.
        core.closeDocument(document);
    }
}
