/*
 * An event that carries only its source, and is delivered through
 * WorkLockListener.workLockChanged.
 */
package jalmera.parsec.pplx;

import java.util.EventObject;

public class WorkLockEvent extends EventObject {

    public WorkLockEvent(Object source) {
        super(source);
    }

}
