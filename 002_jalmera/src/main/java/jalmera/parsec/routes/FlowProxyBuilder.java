/*
 * Callback that fills one flow proxy through the editor it receives.
 */
package jalmera.parsec.routes;

import jalmera.parsec.ParsecException;

public interface FlowProxyBuilder {
	public void buildFlowProxy(FlowProxyEditor editor) throws ParsecException;
}
