/*
 * Shows a "Clip" alert on a WAlertLabel whenever an RPC invoke event arrives and clears it 200 ms
 * after the last one, using a single-shot Swing timer.
 */
package jalmera.parsec;

import jalmera.parsec.routes.RPCInvokeAdapter;
import jalmera.parsec.routes.RPCInvokeEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class RPCAlertAdapter extends RPCInvokeAdapter implements ActionListener {

    private WAlertLabel alertLabel;
    private Timer timer;

    public RPCAlertAdapter(WAlertLabel alertLabel) {
        super(61440);
        this.alertLabel = alertLabel;
        timer = new Timer(200, this);
        timer.setRepeats(false);
    }

    @Override
    public void rpcInvoked(RPCInvokeEvent e) {
        if (alertLabel != null) {
            alertLabel.setAlert("Clip");
        }
        // Restarting rather than starting pushes the clear back on every new event, so a steady
        // stream of events keeps the alert shown.
        timer.restart();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (alertLabel != null) {
            alertLabel.setAlert(null);
        }
    }
}
