/*
 * Callback that RenderSetup calls after each successful setSinkSetup.
 */
package jalmera.parsec.plj;

import java.util.EventListener;

public abstract interface RenderOptionsListener extends EventListener { public abstract void renderOptionsChanged(RenderOptionsEvent event); }
