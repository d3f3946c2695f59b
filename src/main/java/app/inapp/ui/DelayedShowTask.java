package app.inapp.ui;

import b.c.a.b_2;

/**
 * The button is added before shown is set, so isCloseButtonShown turns true only once the button
 * exists.
 */
class DelayedShowTask implements Runnable {

    final InAppView view;
    final b_2 card;

    DelayedShowTask(InAppView view, b_2 card) {
        this.view = view;
        this.card = card;
    }

    @Override
    public void run() {
        CloseButtons.attachCloseListener(view, card);
        view.shown = true;
    }
}
