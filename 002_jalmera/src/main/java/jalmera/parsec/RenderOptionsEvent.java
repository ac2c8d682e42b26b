/*
 * Event object that carries only its source; RenderSetup fires it with itself as source.
 */
package jalmera.parsec;

import java.util.EventObject;

public class RenderOptionsEvent extends EventObject {

    public RenderOptionsEvent(Object source) {
        super(source);
    }
}
