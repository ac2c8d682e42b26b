package jalmera.parsec.pplx;

import java.util.EventListener;

/**
 * Listener for requested selection effects
 */
interface PopupListener extends EventListener {

    /** Invoked when popup is invoked on component. */
    void popupInvoked(PopupEvent eb);
}
