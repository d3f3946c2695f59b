/*
 * Moves the PDF view in two ways: an OverScroller for flings, read by computeScroll, and a
 * ValueAnimator for timed offset and zoom animations. Each listener class moves or zooms the view
 * per frame and calls back into the view when the motion ends. Starting any motion first stops the
 * running animator and the scroller, so only one runs at a time. isBusy reports whether a fling or
 * a snap is in progress.
 */
package pdf.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

class ScrollAnimator {

    private PdfView pdfView;

    private ValueAnimator animator;

    private OverScroller scroller;

    // true while the scroller runs a fling
    private boolean scrolling = false;

    // true while a snap animation started by snapToPage runs
    private boolean animating = false;

    public ScrollAnimator(PdfView pdfView) {
        this.pdfView = pdfView;
        this.scroller = new OverScroller(pdfView.getContext());
    }

    private void hideScrollHandle() {
        if (pdfView.getScrollHandle() != null) {
            pdfView.getScrollHandle().hide();
        }
    }

    void computeScroll() {
        // computeScrollOffset turns false once the fling is over; scrolling then lets the end
        // callbacks run once, and clearing it stops them from repeating.
        if (scroller.computeScrollOffset()) {
            pdfView.moveTo(scroller.getCurrX(), scroller.getCurrY());
            pdfView.redraw();
        } else if (scrolling) {
            scrolling = false;
            pdfView.onAnimationFinished();
            hideScrollHandle();
            pdfView.onScrollEnd();
        }
    }

    /**
     * targetOffset is where the animation ends. It starts from the view's present offset on the
     * swipe axis. animating stays true until the listener's end or cancel callback resets it.
     */
    public void snapToPage(final float targetOffset) {
        if (pdfView.isSwipeVertical()) {
            animateYOffset(pdfView.getCurrentYOffset(), targetOffset);
        } else {
            animateXOffset(pdfView.getCurrentXOffset(), targetOffset);
        }
        // Set after the animate call, because an animator cancelled inside that call clears
        // animating through its listener; setting it earlier could leave it false.
        animating = true;
    }

    public void animateXOffset(float current, float target) {
        stopAnimation();
        animator = ValueAnimator.ofFloat(current, target);
        HorizontalAnimationListener listener = new HorizontalAnimationListener();
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(listener);
        animator.addListener(listener);
        // 400 ms with a decelerating curve; the vertical and zoom animations use the same duration
        // and curve.
        animator.setDuration(400);
        animator.start();
    }

    /**
     * One value is animated from current to target, and each frame hands it to zoomAround
     * together with the fixed point (pivotX, pivotY).
     */
    public void animateZoom(float pivotX, float pivotY, float current, float target) {
        stopAnimation();
        animator = ValueAnimator.ofFloat(current, target);
        animator.setInterpolator(new DecelerateInterpolator());
        ZoomAnimationListener listener = new ZoomAnimationListener(pivotX, pivotY);
        animator.addUpdateListener(listener);
        animator.addListener(listener);
        animator.setDuration(400);
        animator.start();
    }

    public void startFling(
            int startX, int startY,
            int velocityX, int velocityY,
            int minX, int maxX,
            int minY, int maxY) {
        // scrolling is set after stopAnimation, since stopAnimation clears it through
        // stopScroller.
        stopAnimation();
        scrolling = true;
        // The fling's end position is clamped to the given minimum and maximum on each axis, and
        // its progress is read later through computeScroll.
        scroller.fling(
                startX, startY,
                velocityX, velocityY,
                minX, maxX,
                minY, maxY
        );
    }

    public void animateYOffset(float current, float target) {
        stopAnimation();
        animator = ValueAnimator.ofFloat(current, target);
        VerticalAnimationListener listener = new VerticalAnimationListener();
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(listener);
        animator.addListener(listener);
        animator.setDuration(400);
        animator.start();
    }

    public boolean isBusy() {
        return scrolling || animating;
    }

    public void stopAnimation() {
        if (animator != null) {
            // Cancelling a running animator notifies its listener, so the offset listeners clear
            // animating and report the animation finished to the view.
            animator.cancel();
            animator = null;
        }
        stopScroller();
    }

    public void stopScroller() {
        scrolling = false;
        // The fling stops at its present position; computeScroll then finds no offset and, with
        // scrolling already false, skips the end callbacks.
        scroller.forceFinished(true);
    }

    class ZoomAnimationListener implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

        private final float pointX;
        private final float pointY;

        public ZoomAnimationListener(float pointX, float pointY) {
            this.pointX = pointX;
            this.pointY = pointY;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Only the zoom listener hides the scroll handle and calls onScrollEnd at its end; the
            // offset listeners only report the animation finished.
            pdfView.onAnimationFinished();
            hideScrollHandle();
            pdfView.onScrollEnd();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float zoom = (float) animation.getAnimatedValue();
            pdfView.zoomAround(zoom, new PointF(pointX, pointY));
        }
    }

    class VerticalAnimationListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationEnd(Animator animation) {
            pdfView.onAnimationFinished();
            // Both end and cancel clear animating, so isBusy turns false however the snap stops.
            animating = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            pdfView.onAnimationFinished();
            animating = false;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Only the Y offset animates; X is read again each frame, so the view keeps its
            // present horizontal position.
            float x = pdfView.getCurrentXOffset();
            float y = (float) animation.getAnimatedValue();
            pdfView.moveTo(x, y);
            pdfView.redraw();
        }
    }

    class HorizontalAnimationListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationEnd(Animator animation) {
            pdfView.onAnimationFinished();
            animating = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            pdfView.onAnimationFinished();
            animating = false;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The vertical case mirrored: X comes from the animator and Y is kept.
            float x = (float) animation.getAnimatedValue();
            float y = pdfView.getCurrentYOffset();
            pdfView.moveTo(x, y);
            pdfView.redraw();
        }
    }
}
