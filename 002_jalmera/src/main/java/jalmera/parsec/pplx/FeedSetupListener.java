/*
 * Listener with one callback, mediaSourceChanged, which receives a FeedSetupEvent.
 */
package jalmera.parsec.pplx;

public interface FeedSetupListener extends java.util.EventListener
{
public void mediaSourceChanged(FeedSetupEvent evt);

}
