package jalmera.parsec.pplx;

import jalmera.parsec.routes.RPCInvokeAdapter;
import jalmera.parsec.routes.RPCInvokeEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * RPC adapter that informs an alert label about RPC
 */
public class RPCAlertAdapter extends RPCInvokeAdapter implements ActionListener {

	/** Piloted label */
	private WAlertLabel alertLabel;

	private Timer timer;

	/**
	 * Create new Adapter
	 *
	 * @param lb Label
	 */
	public RPCAlertAdapter(WAlertLabel lb) {
		super(61440);
		alertLabel = lb;
		// The timer is one-shot. Each RPC restarts it, so the alert stays while RPCs keep arriving
		// less than 200 ms apart.
		timer = new Timer(200, this);
		timer.setRepeats(false);
	}

	public void rpcInvoked(RPCInvokeEvent rb) {
		if (alertLabel != null) {
			alertLabel.setAlert("Clip");
		}
		// Start timer
		timer.restart();
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		if (alertLabel != null) {
			alertLabel.setAlert(null);
		}
	}
}
