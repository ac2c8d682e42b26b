/*
 * Reads the -expert and -verbose switches into public static flags, ignoring other arguments, then
 * shows a 300 by 400 network view window.
 */
package jalmera;

import jalmera.netview.WNetViewFrame;

public class NetView
{
	public static boolean expertMode = false;
	public static boolean verboseMode = false;

	public static void main(String[] args)
	{
		for(int i=0; i<args.length; i++)
		{
			if(args[i].equals("-expert"))
			{
				expertMode = true;
			}
			else if(args[i].equals("-verbose"))
			{
				verboseMode = true;
			}
		}
		
		WNetViewFrame frame = new WNetViewFrame();
		frame.setSize(300, 400);
		frame.validate();
		frame.setVisible(true);
	}
}
