package jalmera.parsec.remote;

import jalmera.dxc.DXCListener;
import jalmera.parsec.routes.RPCInvokeAdapter;
import jalmera.parsec.routes.RPCInvokeBroker;
import jalmera.parsec.routes.RPCInvokeEvent;

//-------------------------------------------------------------------------
/*
 *	Alert label that listens to the circular alert messages of a broker while it is shown.
 */
@SuppressWarnings("serial")
public class WAlertIndicator extends WAlertLabel {

	public WAlertIndicator(RPCInvokeBroker broker) {
		this(broker, MODE_ICON);
	}

	public WAlertIndicator(RPCInvokeBroker broker, int displayMode) {
		super(displayMode);
		this.broker = broker;
		adapter = new RPCInvokeAdapter(Integer.valueOf(DXCListener.DXC_CIRCULAR_ALERT)) {
			@Override
			public void rpcInvoked(RPCInvokeEvent event) {
				DRCBatch batch = null;
				try {
					batch = DRCArg.parse(event.getRPCArg());
				} catch (DRCArgException e) {
					// shown as a plain alert below
				}
				if (batch == null) {
					showAlert("Clip");
					return;
				}
				for (DRCJob job : batch) {
					alertInvoked(job);
				}
			}
		};
	}

	/**
	 * Shows the job's "info" parameter, or "Clip" when it has none.
	 */
	protected void alertInvoked(DRCJob job) {
		String info = job.getStringParam("info");
		showAlert(info != null ? info : "Clip");
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (!registered) {
			broker.addRPCInvokeAdapter(adapter);
			registered = true;
		}
	}

	@Override
	public void removeNotify() {
		if (registered) {
			broker.removeRPCInvokeAdapter(adapter);
			registered = false;
		}
		super.removeNotify();
	}

	//----------------------------------------
	private RPCInvokeBroker broker;
	private RPCInvokeAdapter adapter;
	private boolean registered;
}
