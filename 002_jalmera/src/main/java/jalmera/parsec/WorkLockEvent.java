package jalmera.parsec;

import java.util.EventObject;

/**
 * Event fired when the work lock changes state.
 */
public
class WorkLockEvent extends EventObject {
    /**
     * Carries nothing beyond the object that fired it.
     */
    public WorkLockEvent(Object source) {
        super(source);
    }
}
