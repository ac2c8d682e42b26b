/*
 * Listener contract with a single callback that receives a FeedSetupEvent.
 */
package jalmera.parsec;

import java.util.EventListener;

public interface FeedSetupListener extends EventListener {

    void mediaSourceChanged(FeedSetupEvent event);
}
