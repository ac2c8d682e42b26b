/*
 * Forwards each work-lock change to its routing control, which then re-derives its enabled and
 * visible states.
 */
package jalmera.parsec.pplx;

class RoutingCtlWorkLockListener implements WorkLockListener
{
	final WFRoutingPanel panel;
	final WFRoutingPanel.RoutingCtl ctl;

	RoutingCtlWorkLockListener(WFRoutingPanel.RoutingCtl ctl, WFRoutingPanel panel)
	{
		this.ctl=ctl;
		this.panel=panel;
	}

	public void workLockChanged(WorkLockEvent evt)
	{
		ctl.updateState();
	}

}
