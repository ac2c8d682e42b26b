/*
 * Shows a read-only monospaced text area in a scrolling window where callers append log text;
 * closing only hides the frame, so the same instance and its text can be shown again.
 */
package jalmera.parsec;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class WLogFrame extends JFrame
{
	private JTextArea textArea;

	private JComponent buildUI()
	{
		JPanel panel = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 10, 10, 10, 10 ));

		textArea = new JTextArea( 20, 80 );
		textArea.setFont( new Font( "Monospaced", Font.PLAIN, 12 ));
		textArea.setEditable( false );
		textArea.setBorder( new EmptyBorder( 5, 5, 5, 5 ));
		JScrollPane scrollPane = new JScrollPane( textArea );
		scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
		panel.add( scrollPane, BorderLayout.CENTER );

		return panel;
	}

	public WLogFrame() {
		super( "Developer Log" );
		setContentPane( buildUI() );
		setDefaultCloseOperation( JFrame.HIDE_ON_CLOSE );
	}

	public void clear() {
		textArea.setText( "" );
	}

	public void append( String s ) {
		// Adds the text as given with no newline, so callers supply their own line breaks.
		textArea.append( s );
	}
}
