/*
 * Single-callback listener that RenderSetup notifies after each successful setSinkSetup call.
 */
package jalmera.parsec;

import java.util.EventListener;

public interface RenderOptionsListener extends EventListener {

    void renderOptionsChanged(RenderOptionsEvent event);
}
