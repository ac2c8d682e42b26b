/*
 * Only keeps the FlowManager passed to its package-private constructor.
 */
package jalmera.parsec.routes;

public class FlowSystemLoad {
	private FlowManager flowManager;
	
	FlowSystemLoad(FlowManager flowManager) {
		this.flowManager = flowManager;
	}
	
}
