/*
 * A listener contract with one callback, workLockChanged, which receives a WorkLockEvent.
 */
package jalmera.parsec.pplx;

import java.util.EventListener;

public interface WorkLockListener extends EventListener {

    public void workLockChanged(WorkLockEvent event);

}
