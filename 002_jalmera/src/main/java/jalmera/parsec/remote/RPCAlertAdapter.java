/*
 * Turns each RPC invocation into a "Clip" alert on the given label and restarts its own
 * single-shot 200 ms timer. When that timer fires it calls setAlert(null) on the label, so the
 * alert is cleared 200 ms after the last invocation, not the first. A null label skips both label
 * calls, but the timer still runs.
 */
package jalmera.parsec.remote;

import jalmera.parsec.routes.RPCInvokeAdapter;
import jalmera.parsec.routes.RPCInvokeEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class RPCAlertAdapter extends RPCInvokeAdapter implements ActionListener {

	public RPCAlertAdapter(WAlertLabel alertLabel) {
		super(61440);
		this.alertLabel = alertLabel;
		timer = new Timer(200, this);
		timer.setRepeats(false);
	}

	@Override
	public void rpcInvoked(RPCInvokeEvent event) { 
		if (alertLabel!=null) {
			alertLabel.showAlert("Clip");
		}
		timer.restart();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (alertLabel!=null) {
			alertLabel.setAlert(null);
		}
	}

	private WAlertLabel alertLabel;
	private Timer timer;
}
