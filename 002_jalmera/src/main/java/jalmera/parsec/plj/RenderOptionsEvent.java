/*
 * Event that RenderSetup fires after each successful setSinkSetup.
 */
package jalmera.parsec.plj;

import java.util.EventObject;

public class RenderOptionsEvent extends EventObject { public RenderOptionsEvent(Object source) { super(source); }
}
