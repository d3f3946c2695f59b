/*
 * Tests PdfView against real PDFs that PDFBox writes into a temp file: loading with and without a
 * password, rendering parts into the cache and drawing them to a bitmap, the cache's eviction
 * order, and a fling that ends in onScrollEnd. Loading runs its background step inline, and the
 * main looper must then be idled before the result arrives.
 */
package pdf.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.pdf.viewer.view.model.PagePart;
import app.pdf.viewer.view.source.FileSource;
import app.pdf.viewer.view.util.PdfConstants.CacheSize;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Native graphics, so that drawing lands in the screen bitmap.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PdfViewTest {

    private File file;

    private TestView view;

    /** Counts scroll ends and keeps the load outcome. */
    static class TestView extends PdfView implements PdfView.OnLoadListener {

        int scrollEnds;

        /**
         * Stays -1 until onLoadComplete is called, so a failed load can be told apart from a
         * document with zero pages.
         */
        int pageCount = -1;

        Throwable error;

        TestView(Context context) {
            super(context, null);
            setOnLoadListener(this);
        }

        @Override
        void onScrollEnd() {
            scrollEnds++;
            super.onScrollEnd();
        }

        @Override
        public void onLoadComplete(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public void onLoadError(Throwable t) {
            error = t;
        }
    }

    @Before
    public void setUp() throws IOException {
        // PageLoadTask runs its background part at once; its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        file = File.createTempFile("doc", ".pdf");
        view = new TestView(RuntimeEnvironment.getApplication());
        // Gives the view a 400 x 600 size without a parent; page fitting and the screen bitmap
        // below rely on it.
        view.layout(0, 0, 400, 600);
    }

    @After
    public void tearDown() {
        file.delete();
    }

    /** Three A4 pages, each black inside a white margin; encrypted when userPassword is given. */
    private void writePdf(String userPassword) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // Fills the page minus a 50 point margin on every side; on A4, which is about
                    // 595 x 842 points, that runs from 50 to about 545 across and from 50 to about
                    // 792 up.
                    content.addRect(50, 50, PDRectangle.A4.getWidth() - 100, PDRectangle.A4.getHeight() - 100);
                    content.fill();
                }
            }
            if (userPassword != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, new AccessPermission());
                policy.setEncryptionKeyLength(256);
                document.protect(policy);
            }
            document.save(file);
        }
    }

    private void load(String password) {
        view.load(new FileSource(file), password, null);
        // Delivers the load result that PageLoadTask posted to the main looper; without this the
        // listener is never called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsAndReportsThePageCount() throws IOException {
        writePdf("secret");

        load("secret");

        assertEquals(3, view.pageCount);
    }

    @Test
    public void rendersPagePartsIntoTheCacheAndDrawsThem() throws IOException {
        writePdf(null);
        load(null);

        Bitmap screen = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));

        assertFalse(view.cache.getCachedPages().isEmpty());
        // A4 fits 400 x 600 as 400 x 566, so pages 0 and 1 are in view: black in the middle,
        // white in the margin.
        assertEquals(2, view.cache.getPreviews().size());
        assertEquals(Color.BLACK, screen.getPixel(200, 283));
        // At the fitted scale of 400 / 595, the 50 point margin is about 34 pixels wide, so x = 10
        // falls in the white.
        assertEquals(Color.WHITE, screen.getPixel(10, 283));
    }

    @Test
    public void aFullCacheRecyclesThePartsOfTheOldestPassFirst() {
        PageCache cache = new PageCache();
        // TOTAL - 1 parts of pass 1, all on page 5 with distinct rects, are promoted together; the
        // single part of pass 2 then brings the cache up to TOTAL.
        for (int i = 0; i < CacheSize.TOTAL - 1; i++) {
            cache.addPending(part(5, i, 1));
        }
        cache.promotePending();
        PagePart recent = part(0, 0, 2);
        cache.addPending(recent);
        cache.promotePending();

        // One more part cannot fit, so a part must be recycled; the assertions require that it
        // comes from pass 1 and not from the newer pass 2.
        cache.addPending(part(1, 0, 3));

        assertFalse(recent.getBitmap().isRecycled());
        // The page and rect of recent are still found, now for pass 3.
        assertTrue(cache.takeCachedPage(0, new RectF(0, 0, 1, 1), 3));
    }

    private static PagePart part(int page, int left, int cacheOrder) {
        // A 1 x 1 bitmap whose rect is shifted by left, so parts on the same page never share a
        // rect.
        return new PagePart(page, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), new RectF(left, 0, left + 1, 1), false, cacheOrder);
    }

    @Test
    public void flingMovesTheViewAndEndsInOnScrollEnd() throws IOException {
        writePdf(null);
        load(null);

        long time = SystemClock.uptimeMillis();
        // Drags upward 200 pixels in 30 ms, 100 pixels every 10 ms, quick enough that the release
        // starts a fling.
        view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 500, 0));
        view.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 200, 400, 0));
        view.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        view.onTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 200, 300, 0));
        // Advances the clock one 16 ms frame at a time and calls computeScroll by hand, because no
        // real frame drives it; 500 frames (8 s) bound the wait.
        for (int i = 0; i < 500 && view.scrollEnds == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }

        assertEquals(1, view.scrollEnds);
        // The drag alone moves 200 pixels, so an offset past -200 shows that the fling carried the
        // content further up.
        assertTrue(view.getCurrentYOffset() < -200);
    }

    @Test
    public void wrongPasswordReachesTheLoadError() throws IOException {
        writePdf("secret");

        load("wrong");

        assertTrue(view.error instanceof IOException);
        assertEquals(-1, view.pageCount);
    }
}
