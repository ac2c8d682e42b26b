package jalmera.parsec;

import java.util.EventListener;

/**
 * Listener interface for work lock changed events.
 */
public
interface WorkLockListener extends EventListener {
    /**
     * Invoked on each work lock state change; the event holds only its source.
     */
    public void workLockChanged(WorkLockEvent e);
}
