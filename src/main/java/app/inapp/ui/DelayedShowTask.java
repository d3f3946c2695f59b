/*
 * Runs after a delay to add the close icon to the card and then mark it shown, which
 * isCloseButtonShown reports.
 */
package app.inapp.ui;

import androidx.cardview.widget.CardView;

class DelayedShowTask implements Runnable {

    final InAppView view;
    final CardView card;

    DelayedShowTask(InAppView view, CardView card) {
        this.view = view;
        this.card = card;
    }

    @Override
    public void run() {
        CloseButtons.attachCloseListener(view, card);
        view.shown = true;
    }
}
