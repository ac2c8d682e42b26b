/*
 * Event object that carries only its source and goes to FeedSetupListener's mediaSourceChanged
 * callback.
 */
package jalmera.parsec;

import java.util.EventObject;

public class FeedSetupEvent extends EventObject {

    public FeedSetupEvent(Object source) {
        super(source);
    }
}
