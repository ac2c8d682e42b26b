/*
 * Sink for informational notes; FlowManager implements it by posting them remotely.
 */
package jalmera.parsec.routes;

public interface FlowLogger {
	public void logInfo ( String note );
}
