/*
 * Callback that writes out a FlowGraph and may fail with ParsecException.
 */
package jalmera.parsec.routes;

import jalmera.parsec.ParsecException;

public interface FlowSystemWriter {
	public void writeFlowSystem(FlowGraph flowGraph) throws ParsecException;
}
