/*
 * Builds a close icon pinned to the top-right and adds it to a container. Its click listener
 * either finishes a web-view activity or reports a close through an in-app view's callback. Each
 * entry point picks the listener, then the shared path creates the icon and wraps it before adding
 * it to the container.
 */
package app.inapp.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.dorbevex.android.internal.activities.FaWebViewActivity;

import norlenor.inapp.DrawableIds;
import norlenor.inapp.ViewIds;

public class CloseButtons {

    /**
     * The RelativeLayout rules only take effect inside a RelativeLayout parent, which
     * addWrappedView supplies.
     */
    private static ImageView createCloseButton(Context context, View.OnClickListener listener) {
        ImageView closeImageView = new ImageView(context);
        closeImageView.setImageResource(DrawableIds.ic_menu_close_clear_cancel);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeImageView.setLayoutParams(layoutParams);
        closeImageView.setOnClickListener(listener);
        closeImageView.setId(ViewIds.button);
        return closeImageView;
    }

    private static void addCloseButton(ViewGroup parentView, View.OnClickListener listener) {
        ImageView closeButton = createCloseButton(parentView.getContext(), listener);
        addWrappedView(parentView, closeButton);
    }

    /**
     * The wrapper spans the parent's full width but only the icon's height, so aligning the icon
     * right places it at the parent's right edge.
     */
    private static void addWrappedView(ViewGroup parentView, ImageView view) {
        RelativeLayout layout = new RelativeLayout(view.getContext());
        ViewGroup.LayoutParams cardLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(view);
        parentView.addView(layout, cardLayoutParams);
    }

    public static void attachCloseButton(FaWebViewActivity activity) {
        FinishClickListener listener = new FinishClickListener(activity);
        addCloseButton(activity.getWebView(), listener);
    }

    static void attachCloseListener(InAppView view, CardView card) {
        CloseClickListener listener = new CloseClickListener(view);
        addCloseButton(card, listener);
    }

}
