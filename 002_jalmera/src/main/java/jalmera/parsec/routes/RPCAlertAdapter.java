/*
 * Shows a "Clip" alert on a WAlertLabel each time an RPC invocation reaches this adapter, and
 * clears it once 200 ms pass with no further invocation. Each call restarts a one-shot Swing
 * timer, so a steady stream of calls keeps the alert up.
 */
package jalmera.parsec.routes;

import jalmera.parsec.WAlertLabel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class RPCAlertAdapter extends RPCInvokeAdapter implements ActionListener
{
    private WAlertLabel alertLabel;
    private Timer timer;

	public RPCAlertAdapter(WAlertLabel alertLabel)
	{
	    super(61440);
	    this.alertLabel = alertLabel;
	    timer = new Timer(200, this);
	    timer.setRepeats(false);
	}

    @Override
    public void rpcInvoked(RPCInvokeEvent e)
    {
        if (alertLabel != null){
            alertLabel.setAlert("Clip");
        }
        timer.restart();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (alertLabel != null){
            alertLabel.setAlert(null);
        }
    }
}
