/*
 * A custom View that loads a document through a DocumentSource, lays it out with PdfFile and draws
 * it as cached bitmap parts while the user drags and flings. load starts a PageLoadTask that
 * reports back through onLoadComplete or onLoadError, and every later call relies on pdfFile being
 * set. Gestures change the two offsets through moveTo, ScrollAnimator drives flings and the snap
 * to a page, and each onDraw runs loadPages before drawing previews under the sharp parts. recycle
 * stops and releases all of this before a new load and when the view leaves its window.
 */
package pdf.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SizeF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.shockwave.pdfium.PdfiumCore;

import app.pdf.viewer.view.model.PagePart;
import app.pdf.viewer.view.source.DocumentSource;
import app.pdf.viewer.view.util.FitPolicy;
import app.pdf.viewer.view.util.PdfConstants;

/**
 * Shows a PDF document as pages one after the other. The document loads off the main thread
 * through PageLoadTask. Pages in view are rendered on the main thread into parts that PageCache
 * keeps: a whole-page preview for each page, and, once the view is at rest, sharp parts of at most
 * PdfConstants.PART_SIZE. Offsets are where the document's top left corner lies in the view, so
 * they are 0 or below.
 */
public class PdfView extends View {

    private static final String TAG = "PdfView";

    /**
     * The whole page in page-relative units, used both as a preview's bounds and as the rectangle
     * toView maps to a page's place in the view.
     */
    private static final RectF FULL_PAGE = new RectF(0, 0, 1, 1);

    /**
     * The outcome of load, on the main thread.
     */
    public interface OnLoadListener {

        void onLoadComplete(int pageCount);

        void onLoadError(Throwable t);
    }

    // package-private for tests
    final PageCache cache = new PageCache();

    private final ScrollAnimator animator;

    private final GestureDetector gestures;

    private final PdfiumCore core;

    /**
     * FILTER_BITMAP_FLAG smooths the scaling when a preview, rendered at PREVIEW_RATIO, is
     * stretched over the full page.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private PageLoadTask loadTask;

    private PdfFile pdfFile;

    private OnLoadListener onLoadListener;

    private ScrollHandle scrollHandle;

    private FitPolicy pageFitPolicy = FitPolicy.BOTH;

    private boolean swipeVertical = true;

    private int spacingPx = 0;

    private boolean fitEachPage = false;

    /**
     * Set only through moveTo, which keeps both offsets within the document's edges.
     */
    private float currentXOffset = 0;

    private float currentYOffset = 0;

    /**
     * Multiplies PdfFile's zoom-1 layout; only zoomAround changes it.
     */
    private float zoom = 1;

    // the loadPages pass that last used a part
    private int cacheOrder = 0;

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator = new ScrollAnimator(this);
        gestures = new GestureDetector(context, new GestureListener());
        core = new PdfiumCore(context);
    }

    /**
     * Drops the shown document and loads another. pageIndices picks the pages to show, null shows
     * all. Pages fit the view's size, so a load asked for before layout waits for it.
     */
    public void load(DocumentSource source, String password, int[] pageIndices) {
        // recycle runs first, so any earlier task is cancelled and the old document closed before
        // the new task exists.
        recycle();
        loadTask = new PageLoadTask(source, password, pageIndices, this, core);
        // Width 0 means no layout yet; the task then stays PENDING until onSizeChanged starts it.
        if (getWidth() > 0) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a PENDING task is started, because an AsyncTask can run only once; a later resize
        // leaves a running or finished load alone.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.PENDING) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    void onLoadComplete(PdfFile pdfFile) {
        this.pdfFile = pdfFile;
        // moveTo(0, 0) puts the first page at the start of the view, or centres a document smaller
        // than the view.
        moveTo(0, 0);
        redraw();
        if (onLoadListener != null) {
            onLoadListener.onLoadComplete(pdfFile.getPageCount());
        }
    }

    void onLoadError(Throwable t) {
        if (onLoadListener != null) {
            onLoadListener.onLoadError(t);
        } else {
            Log.e(TAG, "load pdf error", t);
        }
    }

    private void recycle() {
        // The animator stops before pdfFile goes, so no scroll frame reaches a closed document,
        // and parts are dropped before the document is closed.
        animator.stopAnimation();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        cache.recycleAll();
        if (pdfFile != null) {
            pdfFile.dispose();
            pdfFile = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    /**
     * Moves the document to the offsets, kept within its edges. A document smaller than the view
     * on an axis is centred on it.
     */
    public void moveTo(float offsetX, float offsetY) {
        // Example: view 1080 wide and document 972 wide gives x = (1080 - 972) / 2 = 54. View 1920
        // tall, document 2746 tall and offsetY -2000 gives max(-2000, 1920 - 2746) = -826.
        SizeF doc = pdfFile.getDocSize(zoom);
        currentXOffset = doc.getWidth() < getWidth() ? (getWidth() - doc.getWidth()) / 2
                : Math.min(0, Math.max(offsetX, getWidth() - doc.getWidth()));
        currentYOffset = doc.getHeight() < getHeight() ? (getHeight() - doc.getHeight()) / 2
                : Math.min(0, Math.max(offsetY, getHeight() - doc.getHeight()));
    }

    public void redraw() {
        invalidate();
    }

    /**
     * Zooms to zoom, keeping the document point under pivot in place. Parts are rendered for one
     * zoom, so all are dropped.
     */
    void zoomAround(float zoom, PointF pivot) {
        // Example: zoom 1 to 2 with pivot x 500 and x offset 0 gives ratio 2 and a new x offset of
        // 500 - 500 * 2 = -500, so the document point that was at 500 is at 500 again, unless
        // moveTo clamps it.
        float ratio = zoom / this.zoom;
        this.zoom = zoom;
        cache.recycleAll();
        moveTo(pivot.x - (pivot.x - currentXOffset) * ratio, pivot.y - (pivot.y - currentYOffset) * ratio);
        redraw();
    }

    /**
     * The last frame of a movement: the next draw renders the sharp parts it held back.
     */
    void onAnimationFinished() {
        redraw();
    }

    /**
     * Snaps to the page whose start is nearest to the view's start.
     */
    void onScrollEnd() {
        float offset = swipeVertical ? currentYOffset : currentXOffset;
        float target = 0;
        // target starts at 0, the first page's start, and a page wins only when strictly closer.
        // Example: offset -700 with page starts 0 and -1306 gives distances 700 and 606, so the
        // target is -1306.
        for (int page = 0; page < pdfFile.getPageCount(); page++) {
            RectF bounds = pdfFile.getPageBounds(page, zoom);
            float start = -(swipeVertical ? bounds.top : bounds.left);
            if (Math.abs(start - offset) < Math.abs(target - offset)) {
                target = start;
            }
        }
        animator.snapToPage(target);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // ScrollAnimator advances a running fling or snap here; Android calls computeScroll while
        // drawing after each invalidate.
        animator.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unhandled until a document is loaded.
        if (pdfFile == null) {
            return false;
        }
        gestures.onTouchEvent(event);
        // A drag that ends without a fling ends the scroll here.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !animator.isBusy()) {
            if (scrollHandle != null) {
                scrollHandle.hide();
            }
            onScrollEnd();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pdfFile == null) {
            return;
        }
        // loadPages runs first, so the parts it renders in this pass are in the cache when they
        // are drawn.
        loadPages();
        // Previews are drawn first, so sharp parts paint over them wherever both exist.
        for (PagePart part : cache.getPreviews()) {
            canvas.drawBitmap(part.getBitmap(), null, toView(part.getPage(), part.getBounds()), paint);
        }
        for (PagePart part : cache.getCachedPages()) {
            canvas.drawBitmap(part.getBitmap(), null, toView(part.getPage(), part.getBounds()), paint);
        }
    }

    /**
     * Renders what the pages in view lack. The parts of the last pass become cached, and this
     * pass takes back the ones it needs. While the animator is busy only previews are rendered.
     */
    private void loadPages() {
        // Incremented each pass, so parts used in this pass can be told apart from older ones.
        cacheOrder++;
        cache.promotePending();
        for (int page = 0; page < pdfFile.getPageCount(); page++) {
            RectF pageRect = toView(page, FULL_PAGE);
            // Pages wholly outside the view get neither a preview nor sharp parts.
            if (!pageRect.intersects(0, 0, getWidth(), getHeight())) {
                continue;
            }
            if (!cache.hasPreview(page, FULL_PAGE)) {
                // The preview is rendered at 0.3 of the zoom and stretched over the page when
                // drawn. Example: a 1080x1440 page at zoom 1 gives a 324x432 preview bitmap.
                cache.addPreview(new PagePart(page, pdfFile.renderPart(page, FULL_PAGE,
                        zoom * PdfConstants.PREVIEW_RATIO), FULL_PAGE, true, cacheOrder));
            }
            // During a fling or snap only previews are made; onAnimationFinished redraws, so the
            // sharp parts are rendered once the view is at rest.
            if (animator.isBusy()) {
                continue;
            }
            // The grid follows the page's size in the view, so each part is at most PART_SIZE on a
            // side. Example: a page 1080 by 1440 in view gives ceil(4.22) = 5 columns and
            // ceil(5.63) = 6 rows, cells of 216 by 240.
            int columns = (int) Math.ceil(pageRect.width() / PdfConstants.PART_SIZE);
            int rows = (int) Math.ceil(pageRect.height() / PdfConstants.PART_SIZE);
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    // Bounds are fractions of the page, so the same cell gets equal bounds in
                    // every pass at one zoom and takeCachedPage can find it.
                    RectF bounds = new RectF((float) column / columns, (float) row / rows,
                            (float) (column + 1) / columns, (float) (row + 1) / rows);
                    // The && stops early, so a cell outside the view is neither taken from the
                    // cache nor rendered.
                    if (toView(page, bounds).intersects(0, 0, getWidth(), getHeight())
                            && !cache.takeCachedPage(page, bounds, cacheOrder)) {
                        cache.addPending(new PagePart(page, pdfFile.renderPart(page, bounds, zoom),
                                bounds, false, cacheOrder));
                    }
                }
            }
        }
    }

    /**
     * Where the part bounds of the page lies in the view.
     */
    private RectF toView(int page, RectF bounds) {
        // getPageBounds returns a new RectF, so offsetting it changes no stored layout.
        RectF pageRect = pdfFile.getPageBounds(page, zoom);
        pageRect.offset(currentXOffset, currentYOffset);
        // Example: a page spanning 54 to 1026 across the view, width 972, with bounds left 0.5
        // gives x = 54 + 0.5 * 972 = 540.
        return new RectF(pageRect.left + bounds.left * pageRect.width(), pageRect.top + bounds.top * pageRect.height(),
                pageRect.left + bounds.right * pageRect.width(), pageRect.top + bounds.bottom * pageRect.height());
    }

    /**
     * Position along the swipe axis: 0 at the document's start, 1 at its end.
     */
    private float getPositionOffset() {
        SizeF doc = pdfFile.getDocSize(zoom);
        float range = swipeVertical ? doc.getHeight() - getHeight() : doc.getWidth() - getWidth();
        float offset = swipeVertical ? currentYOffset : currentXOffset;
        // range is 0 or less when the document fits the view, which answers 0 instead of dividing
        // by it. Example: document 2746 tall, view 1920 and offset -413 give range 826 and
        // position 0.5.
        return range > 0 ? -offset / range : 0;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public ScrollHandle getScrollHandle() {
        return scrollHandle;
    }

    public void setScrollHandle(ScrollHandle scrollHandle) {
        this.scrollHandle = scrollHandle;
    }

    public FitPolicy getPageFitPolicy() {
        return pageFitPolicy;
    }

    /** Read when a document loads, as are the three setters below. */
    public void setPageFitPolicy(FitPolicy pageFitPolicy) {
        this.pageFitPolicy = pageFitPolicy;
    }

    public boolean isSwipeVertical() {
        return swipeVertical;
    }

    public void setSwipeVertical(boolean swipeVertical) {
        this.swipeVertical = swipeVertical;
    }

    public int getSpacingPx() {
        return spacingPx;
    }

    public void setSpacingPx(int spacingPx) {
        this.spacingPx = spacingPx;
    }

    public boolean isFitEachPage() {
        return fitEachPage;
    }

    public void setFitEachPage(boolean fitEachPage) {
        this.fitEachPage = fitEachPage;
    }

    public float getCurrentXOffset() {
        return currentXOffset;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    /**
     * A drag moves the document, a fling hands it to the animator, and a touch stops a running
     * movement.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Stopping on every down lets a touch catch a fling mid-flight.
            animator.stopAnimation();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector gives distances as the previous point minus the current one, so they
            // are subtracted to move the document with the finger.
            moveTo(currentXOffset - distanceX, currentYOffset - distanceY);
            if (scrollHandle != null) {
                scrollHandle.setScroll(getPositionOffset());
            }
            redraw();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            SizeF doc = pdfFile.getDocSize(zoom);
            // The bound pairs are min(0, view minus document) and 0 on each axis, the same range
            // moveTo clamps to when the document is larger than the view; offsets and speeds are
            // cast to int.
            animator.startFling((int) currentXOffset, (int) currentYOffset, (int) velocityX, (int) velocityY,
                    (int) Math.min(0, getWidth() - doc.getWidth()), 0,
                    (int) Math.min(0, getHeight() - doc.getHeight()), 0);
            redraw();
            return true;
        }
    }
}
