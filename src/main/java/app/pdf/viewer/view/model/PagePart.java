/*
 * Holds one rendered bitmap together with the page and the page-relative rectangle it covers;
 * PdfView puts these parts into its PageCache and draws them. Everything but cacheOrder is fixed
 * at construction, and equality looks only at what a part shows, so a lookup can find a part by
 * page, kind and bounds.
 */
package app.pdf.viewer.view.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * A rendered part of one page. bounds are relative to the page, from 0 to 1 on both axes. A preview
 * part shows the whole page; the others are sharp parts at the view's zoom.
 */
public class PagePart {

    private final int page;

    private final Bitmap bitmap;

    private final RectF bounds;

    private final boolean preview;

    /**
     * The number of the loadPages pass that last used the part; the only field that changes after
     * construction.
     */
    private int cacheOrder;

    public PagePart(int page, Bitmap bitmap, RectF bounds, boolean preview, int cacheOrder) {
        this.page = page;
        this.bitmap = bitmap;
        this.bounds = bounds;
        this.preview = preview;
        this.cacheOrder = cacheOrder;
    }

    public int getPage() {
        return page;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getCacheOrder() {
        return cacheOrder;
    }

    public void setCacheOrder(int cacheOrder) {
        this.cacheOrder = cacheOrder;
    }

    /**
     * Parts are equal when they are of the same kind and show the same bounds of the same page.
     * The bitmap and the cache order do not count.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PagePart)) {
            return false;
        }
        PagePart part = (PagePart) obj;
        // RectF.equals compares the four coordinates exactly, so cell bounds match only when built
        // from the same divisions, as loadPages does in every pass at one zoom.
        return part.page == page && part.preview == preview && part.bounds.equals(bounds);
    }

    @Override
    public int hashCode() {
        // preview is left out of the hash, which still gives equal parts equal hashes; a preview
        // and a sharp part of the same rectangle just share a hash.
        return 31 * page + bounds.hashCode();
    }
}
