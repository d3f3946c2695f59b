/*
 * Sizes that PdfView uses to split pages into rendered parts, and limits on how many parts the
 * cache keeps. Example: a page 1000 pixels wide in view splits into ceil(1000 / 256) = 4 columns.
 */
package app.pdf.viewer.view.util;

public class PdfConstants {

    /** Largest side of a sharp page part, in pixels. */
    public static final int PART_SIZE = 256;

    /** Scale of a whole-page preview against the page in view. */
    public static final float PREVIEW_RATIO = 0.3f;

    public static class CacheSize {

        /**
         * Pending and cached parts together. It must hold every part one screen shows: up to about
         * 100 parts of PART_SIZE.
         */
        public static final int TOTAL = 120;

        /** Whole-page previews. */
        public static final int PREVIEWS = 8;
    }
}
