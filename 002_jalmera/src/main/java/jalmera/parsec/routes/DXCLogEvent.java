/*
 * Flow event that carries the text of one log notification to a FlowEventListener.
 */
package jalmera.parsec.routes;

public class DXCLogEvent extends FlowEvent {
	private String string;

	public DXCLogEvent ( Object source, String s ) {
		super(source);
		string = s;
	}
	
	public String getString() { return string; }
}
