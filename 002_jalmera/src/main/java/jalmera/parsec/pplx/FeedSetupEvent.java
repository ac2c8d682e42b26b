/*
 * Event carrying only its source object, delivered to FeedSetupListener implementations.
 */
package jalmera.parsec.pplx;

public class FeedSetupEvent extends java.util.EventObject
{
public FeedSetupEvent(Object source)
{
super(source);

return;
}

}
