/*
 * Hands out IDs from 1 upward, reusing released IDs smallest first; both methods lock the
 * instance.
 */
package jalmera.parsec;

import java.util.TreeSet;

public class UniqueID
{
	private int maxID = 0;
	private TreeSet<Integer> idSet = new TreeSet<Integer>();
	
	public synchronized int requestID ()
	{
		// shortcut; maintains gap-less information
		if (idSet.isEmpty ())
			return (++maxID);
		
		return (idSet.pollFirst ());
	}
	
	public synchronized void releaseID (int id)
	{ idSet.add (id); }
}
