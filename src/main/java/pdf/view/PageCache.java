/*
 * Holds rendered PDF page parts within fixed limits and recycles the bitmap of each part it drops.
 * A render pass adds parts through addPending or re-queues held ones with takeCachedPage.
 * promotePending then moves the whole pending group into the cached group. trimCache keeps both
 * groups together below CacheSize.TOTAL by polling the lowest cache order first, and previews form
 * a separate oldest-first list capped at CacheSize.PREVIEWS.
 */
package pdf.view;

import android.graphics.RectF;

import app.pdf.viewer.view.model.PagePart;
import app.pdf.viewer.view.util.PdfConstants.CacheSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Rendered page parts in three groups: pending, cached and previews. pendingPages and cachedPages
 * are guarded by lock, and previews by its own monitor.
 */
class PageCache {

    /**
     * addPending holds this lock while trimCache takes it again, which works because Java monitors
     * are reentrant.
     */
    private final Object lock = new Object();

    /**
     * Both queues order by cache order alone, so eviction polls the part of the oldest pass
     * first. For example, with cache orders 2, 5 and 9, the part of order 2 goes first.
     */
    private final PriorityQueue<PagePart> pendingPages = new PriorityQueue<>(CacheSize.TOTAL, new PageComparator());

    private final PriorityQueue<PagePart> cachedPages = new PriorityQueue<>(CacheSize.TOTAL, new PageComparator());

    private final List<PagePart> previews = new ArrayList<>();

    public PageCache() { }

    /**
     * A linear scan with equals, because the comparator treats all parts of one cache order as equal.
     */
    private static PagePart findPage(PriorityQueue<PagePart> pageCache, PagePart part) {
        for (PagePart item : pageCache) {
            if (item.equals(part)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A duplicate is dropped by recycling the incoming part's bitmap, so the copy already held
     * stays and the incoming bitmap is unusable afterwards.
     */
    private void addUnique(final Collection<PagePart> collection, final PagePart part){
        for (PagePart item : collection) {
            if (item.equals(part)) {
                part.getBitmap().recycle();
                return;
            }
        }
        collection.add(part);
    }

    // Evicts cached parts first, then pending ones, until there is room for one more part.
    private void trimCache() {
        synchronized(lock) {
            // Cached parts are polled first, and pending ones only once cachedPages is empty. With
            // a limit of 4 and three pending plus one cached part, one cached part goes, leaving
            // three, so the offer that follows makes four.
            while (pendingPages.size() + cachedPages.size() >= CacheSize.TOTAL && !cachedPages.isEmpty()) {
                PagePart part = cachedPages.poll();
                part.getBitmap().recycle();
            }
            while (pendingPages.size() + cachedPages.size() >= CacheSize.TOTAL && !pendingPages.isEmpty()) {
                PagePart part = pendingPages.poll();
                part.getBitmap().recycle();
            }
        }
    }

    public List<PagePart> getCachedPages(){
        synchronized(lock) {
            // The list is new, cached parts first; a PriorityQueue iterates in no set order, so
            // the parts are not sorted by cache order.
            List<PagePart> parts = new ArrayList<>(cachedPages);
            parts.addAll(pendingPages);
            return parts;
        }
    }

    public void addPending(final PagePart part) {
        synchronized(lock) {
            trimCache();
            pendingPages.offer(part);
        }
    }

    public boolean hasPreview(final int page, final RectF bounds){
        // The probe carries no bitmap and is never stored; it exists only for the equals
        // comparison against each preview.
        PagePart part = new PagePart(page, null, bounds, true, 0);
        synchronized(previews) {
            for (PagePart item : previews) {
                if (item.equals(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when a matching part is held in either group; false means neither group has one.
     */
    public boolean takeCachedPage(final int page, final RectF bounds, final int cacheOrder){
        PagePart part = new PagePart(page, null, bounds, false, 0);
        synchronized(lock) {
            PagePart cachedPage = findPage(cachedPages, part);
            if (cachedPage != null) {
                // The part leaves the queue before its cacheOrder changes, because altering a key
                // while it sits in a PriorityQueue would leave the heap out of order.
                cachedPages.remove(cachedPage);
                cachedPage.setCacheOrder(cacheOrder);
                pendingPages.offer(cachedPage);
                return true;
            }else{
                return findPage(pendingPages, part) != null;
            }
        }
    }

    public List<PagePart> getPreviews(){
        synchronized(previews) {
            // The live list itself is returned, not a copy, so later addPreview and recycleAll
            // calls change what the caller holds.
            return previews;
        }
    }

    public void addPreview(final PagePart part){
        synchronized(previews) {
            // Index 0 is the oldest preview, since addUnique appends at the end.
            while(previews.size() >= CacheSize.PREVIEWS){
                PagePart removedPart = previews.remove(0);
                removedPart.getBitmap().recycle();
            }
            addUnique(previews, part);
        }
    }

    public void promotePending(){
        synchronized(lock) {
            // The parts keep their cache orders, so the next trim evicts from this group first.
            cachedPages.addAll(pendingPages);
            pendingPages.clear();
        }
    }

    public void recycleAll() {
        synchronized(lock) {
            for (PagePart part : cachedPages) {
                part.getBitmap().recycle();
            }
            cachedPages.clear();

            for (PagePart part : pendingPages) {
                part.getBitmap().recycle();
            }
            pendingPages.clear();
        }
        synchronized(previews) {
            for (PagePart part : previews) {
                part.getBitmap().recycle();
            }
            previews.clear();
        }
    }

    class PageComparator implements Comparator<PagePart> {

        @Override
        public int compare(PagePart part1, PagePart part2) {
            if(part1.getCacheOrder() == part2.getCacheOrder()){
                return 0;
            }
            return part1.getCacheOrder() > part2.getCacheOrder() ? 1: -1;
        }
    }

}
