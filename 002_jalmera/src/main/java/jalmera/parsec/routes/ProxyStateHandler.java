package jalmera.parsec.routes;

/**
 * Can be attached to a flow proxy to be notified when its process has
 * started and when it is stopping.
 */
public class ProxyStateHandler {
	/**
	 * Both callbacks do nothing here, and subclasses override only the ones they need.
	 */
	public void processStarted(FlowLogger flowLogger) {
	}
	
	public void processStopping(FlowLogger flowLogger) {
	}
}
