/*
 * Owns a DXCManager session and a background notification thread, loads XML flow graphs into it as
 * FlowProxy objects, and routes incoming notifications to the log listener or to RPC invoke
 * handlers. createEntity must run first; loadProxy, remotePost and the playback calls throw until
 * it has, and destroyEntity tears everything down again. The notification thread polls the manager
 * and queues each accepted notification in a linked list; it schedules one Swing task per batch,
 * so flushEvents normally delivers the events on the event dispatch thread. Handlers sit in
 * rpcDispatchMap under 32-bit keys built from two 16-bit addresses, and the map is guarded by
 * synchronizing on it. runState tracks stop, pause, preload and play, so proxy state handlers hear
 * about the start and stop transitions.
 */
package jalmera.parsec.routes;

import jalmera.dxc.DXCException;
import jalmera.dxc.DXCListener;
import jalmera.dxc.DXCManager;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;

public class FlowManager implements FlowLogger, RPCInvokeBroker {
	/**
	 * Polling thread that fetches DXC notifications and queues them as FlowEvents; it is also the
	 * DXCListener handed to the manager.
	 */
	class IDDNotificationThread extends Thread implements DXCListener {
		private Object dispatchSync = new Object();
		/**
		 * firstEvent and lastEvent form a FIFO list linked through nextEvent; both are null
		 * exactly when the queue is empty, and only the two synchronized methods below change
		 * them.
		 */
		private FlowEvent firstEvent = null;
		private FlowEvent lastEvent = null;
		private DXCManager dxcManager;
		/** Set before the interrupt: an interrupt that Swing swallows can't keep the loop running. */
		volatile boolean stopFlag = false;

		/**
		 * Returns true only when the queue was empty before this add; callers schedule a flush
		 * only then, because a flush already pending drains the whole queue, including events
		 * added while it runs.
		 */
		private synchronized boolean addLastEvent(FlowEvent event) {

			boolean flagFirst = (firstEvent == null);
			if (firstEvent == null)
			{
				lastEvent  = event;
				firstEvent = event;
			}
			else
			{
				lastEvent.nextEvent = event;
				lastEvent = event;
			}

			return flagFirst;
		}

		/**
		 * Returns null on an empty queue, and taking the last element resets both ends.
		 */
		private synchronized FlowEvent removeFirstEvent() {
			FlowEvent event;

			event = firstEvent;

			if (firstEvent != null) {
				if (firstEvent == lastEvent) {
					firstEvent = lastEvent = null;
				} else {
					firstEvent = firstEvent.nextEvent;
				}
			}

			return event;
		}

		public IDDNotificationThread(DXCManager dxcManager) {
			this.dxcManager = dxcManager;
		}

		/**
		 * The dispatchSync lock keeps runDispatch calls from overlapping; this object is passed to
		 * the manager as its DXCListener.
		 */
		public boolean runDispatch() {
			synchronized (dispatchSync) {
				return dxcManager.runDispatch(this, null);
			}
		}

		/**
		 * Empties the queue without delivering anything; used when startup fails.
		 */
		public void discardEvents() {
			while (removeFirstEvent() != null) {}
		}

		/**
		 * Delivers queued events in order on whichever thread calls it: the Swing thread through
		 * invokeLater, or the caller of destroyEntity during shutdown. Other FlowEvent types are
		 * dequeued and dropped.
		 */
		public void flushEvents() {
			FlowEvent event;

			while ( (event = removeFirstEvent()) != null )
			{
				if (event instanceof DXCLogEvent)
				{
					FlowManager.this.fireLogListenerEvent((DXCLogEvent) event);
				}
				else if (event instanceof RPCInvokeEvent)
				{
					dispatchRPCInvokeEvent((RPCInvokeEvent)event);
				}
			}
		}

		@Override
		public void run() {
			// Polls every 5 ms while dispatch returns true, otherwise every 20 ms, until stopFlag is
			// set; one last dispatch follows, so notifications pending at shutdown still get queued.
			while (!stopFlag) {
				try {
					Thread.sleep(runDispatch() ? 5 : 20);
				} catch (InterruptedException e) { /* stopFlag decides */ }
			}
			runDispatch();
		}

		/**
		 * The masks look only at bits 7 to 15 of rlaInp: in the low 16 bits, 0x8000 to 0xBFFF and
		 * 0xF000 to 0xF7FF count as RPC invocations, and 0xFF00 to 0xFF7F count as log text. For
		 * example, 0x800A queues an RPCInvokeEvent and 0xFF05 queues a DXCLogEvent; the data
		 * string is trimmed first.
		 */
		@Override
		public void ntfDispatch(Object point, int rlaInp, int rlaOut, final String dataStr) {
			String s = dataStr.trim();
			// RPC invoke notifications first, then log notifications; anything else is dropped
			if ((rlaInp & 0xC000) == 0x8000 || (rlaInp & 0xF800) == 0xF000) {
				// Only the add that finds the queue empty schedules a flush.
				if (addLastEvent(new RPCInvokeEvent(FlowManager.this, rlaInp, rlaOut, s))) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							flushEvents();
						}
					});
				}
			} else if ((rlaInp & 0xFF80) == 0xFF00) {
				int logPriority = rlaInp & 0xF;
				if (addLastEvent(new DXCLogEvent(FlowManager.this, s))) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							flushEvents();
						}
					});
				}
			} else {
				System.out.println("ntfDispatch: Discarded notification to recvRLA=0x" + Integer.toHexString(rlaInp));
			}
		}
	}

	/**
	 * Holds one of the STATE_ constants; it is VOID before createEntity and after destroyEntity.
	 */
	private int runState;
	/**
	 * Maps createDispatcherKey values to handler arrays.
	 */
	private HashMap<Integer, RPCInvokeHandler[]> rpcDispatchMap = new HashMap<Integer, RPCInvokeHandler[]>();

	private int objectNum;
	private int subscriberNum;
	private int pluginServiceNum;
	private FlowEventListener eventListener;
	private DXCManager dxcManager;
	private IDDNotificationThread notificationThread;
	private ArrayList<FlowProxy> proxyList = new ArrayList<FlowProxy>();

	/**
	 * Joins the generic trace, the DXC trace and, when given, the XML being loaded, with blank
	 * lines between them; no leading blank line appears if the generic trace is empty.
	 */
	private String buildTraceDetails ( DXCException e, String xmlString ) {
		StringBuilder sb = new StringBuilder();

		sb.append(ParsecTools.getTraceDetails(e));
		if (sb.length() != 0) sb.append("\n\n");
		sb.append(e.getTraceDetails());
		if (xmlString != null) {sb.append("\n\n"); sb.append(xmlString);}
		return sb.toString();
	}

	/**
	 * Puts rlaInp in the upper 16 bits and rlaOut in the lower ones, except that rlaInp values in
	 * 0x8000 to 0xBFFF get a zero lower half, so their handlers ignore the object ID. For example,
	 * (0x800A, 7) gives 0x800A0000 and (0x0042, 7) gives 0x00420007; keys with the top bit set are
	 * negative ints but still match.
	 */
	private Integer createDispatcherKey ( int rlaInp, int rlaOut ) {
		if ((rlaInp & 0xC000) == 0x8000)
			return (rlaInp << 16) | 0;
		else
			return (rlaInp << 16) | rlaOut;
	}

	int getNextObjectNum() {
		return objectNum++;
	}

	int getNextPluginServiceNum() {
		return pluginServiceNum++;
	}

	/**
	 * A String selector gets the next subscriber number with 0x8000 set, so 10 becomes 0x800A,
	 * which createDispatcherKey then keys with a zero lower half; an Integer selector is used as
	 * the lsnID unchanged.
	 */
	RPCInvokeHandler createRPCInvokeHandler ( int objID, RPCInvokeAdapter adapter ) {
		if (adapter.selector == null) throw new IllegalArgumentException("RPC invoke adapter has no selector");
		int lsnID = 0;
		if (adapter.selector instanceof String) lsnID = subscriberNum++ | 0x8000; else
		if (adapter.selector instanceof Integer) lsnID = (Integer) adapter.selector; else
			throw new IllegalArgumentException("Could not create a dispatch handler for " +
					adapter.selector.getClass().toString());
		return new RPCInvokeHandler(objID, lsnID, adapter);
	}

	/**
	 * The handler's lsnID forms the high half of the key and its objID the low half.
	 */
	void addDispatchHandler ( RPCInvokeHandler handler ) {
		Integer key = createDispatcherKey(handler.lsnID, handler.objID);
		synchronized (rpcDispatchMap) {
			RPCInvokeHandler[] a = rpcDispatchMap.get(key);
			RPCInvokeHandler[] newArray = ParsecTools.arrayAdd(RPCInvokeHandler.class, a, handler);
			rpcDispatchMap.put(key, newArray);
		}
	}

	/**
	 * Returns false only when no array exists for the handler's key; a null result from
	 * arrayRemove removes the entry.
	 */
	boolean removeDispatchHandler ( RPCInvokeHandler handler ) {
		Integer key = createDispatcherKey(handler.lsnID, handler.objID);
		synchronized (rpcDispatchMap) {
			RPCInvokeHandler[] a = rpcDispatchMap.get(key);
			if (a == null) return false;
			RPCInvokeHandler[] newArray = ParsecTools.arrayRemove(a, handler);
			if (newArray == null) rpcDispatchMap.remove(key); else rpcDispatchMap.put(key, newArray);
			return true;
		}
	}

	/**
	 * Without a listener the text goes to standard output.
	 */
	void fireLogListenerEvent ( DXCLogEvent event ) {
		if (eventListener != null) eventListener.flowLogPosted(event); else
			System.out.println(event.getString());
	}

	/**
	 * Runs two lookups: the exact key (receiver << 16) | sender, which is skipped when the sender
	 * is 0, and then the wildcard key (receiver << 16) | 0. The receiver RLA is matched against a
	 * handler's lsnID and the sender against its objID. For receiver 0x800A and sender 5,
	 * 0x800A0005 finds handlers for object 5, and 0x800A0000 finds the String-selector handler
	 * with lsnID 0x800A. Handlers run while the map lock is held.
	 */
	void dispatchRPCInvokeEvent ( RPCInvokeEvent event ) {
		int objID = event.getReceiverRLA();
		int lsnID = event.getSenderRLA();
		if (lsnID != 0) {
			synchronized (rpcDispatchMap) {
				Integer key = (objID << 16) | lsnID;
				RPCInvokeHandler[] a = rpcDispatchMap.get(key);
				if (a != null) for (int n = 0; n < a.length; n++) a[n].dispatch(event);
			}
		}
		synchronized (rpcDispatchMap) {
			Integer key = (objID << 16) | 0;
			RPCInvokeHandler[] a = rpcDispatchMap.get(key);
			if (a != null) for (int n = 0; n < a.length; n++) a[n].dispatch(event);
		}
	}

	/**
	 * The states are ordered, so comparing against STATE_STOP separates the idle states from the
	 * running ones.
	 */
	private static final int STATE_VOID = 0;
	private static final int STATE_STOP = 1;
	private static final int STATE_PAUSE = 2;
	private static final int STATE_PRELOAD = 3;
	private static final int STATE_PLAY = 4;

	/**
	 * Without a listener, log events are printed.
	 */
	public FlowManager() {
		runState = STATE_VOID;
	}

	public FlowManager ( FlowEventListener eventListener ) {
		this.eventListener = eventListener;
		runState = STATE_VOID;
	}

	/**
	 * True between a successful createEntity and destroyEntity.
	 */
	public boolean hasEntity() { return dxcManager != null; }

	public void createEntity() throws ParsecException {
		if (dxcManager != null)
			throw new InternalParsecException("Invalid state, existing DXC manager object");
		DXCManager newManagerObject = null;
		IDDNotificationThread newNotificationThread = null;
		// The locals hand ownership to the fields only after the thread has started, and each
		// local is nulled at once, so the finally block resets and closes the manager and stops
		// the thread only on failure.
		try {
			newManagerObject = new DXCManager(33554687);
			newNotificationThread = new IDDNotificationThread(newManagerObject);
			newNotificationThread.start();
			dxcManager = newManagerObject;
			newManagerObject = null;
			notificationThread = newNotificationThread;
			newNotificationThread = null;
			runState = STATE_STOP;
		} catch (Throwable e) {
			// Every failure, checked or not, is rethrown as InternalParsecException, with DXC
			// details when they exist.
			if (e instanceof DXCException)
				throw new InternalParsecException(((DXCException)e).getDXCMessage()).setDetails(
						buildTraceDetails((DXCException)e, null) );
			throw new InternalParsecException().setDetails(ParsecTools.getTraceDetails(e));
		} finally {
			if (newManagerObject != null) newManagerObject.reset();
			// stopFlag is set before the interrupt and join so that the loop ends; queued events
			// are discarded, not delivered.
			if (newNotificationThread != null) {
				newNotificationThread.stopFlag = true;
				try { newNotificationThread.interrupt(); newNotificationThread.join(); }
				catch (InterruptedException e) { /* do nothing */ }
				newNotificationThread.discardEvents();
			}
			if (newManagerObject != null) newManagerObject.close();
		}

		// Reached only on success; object, plugin service and String lsnID numbers handed out
		// afterwards start at 10.
		objectNum = 10;
		subscriberNum = 10;
		pluginServiceNum = 10;
	}

	/**
	 * Gateways are detached and state handlers told of stopping while the manager still exists;
	 * only then is the manager reset, the thread stopped and the manager closed.
	 */
	public void destroyEntity() {
		if (dxcManager == null) return;

		Iterator<FlowProxy>		proxyIter;
		Iterator<?>		it;

		proxyIter = proxyList.iterator();
		while (proxyIter.hasNext())
		{
			FlowProxy proxy = proxyIter.next();

			// Detach all object and its stream graphs...

			it = proxy.getObjectGatewayIterator();
			while (it.hasNext()) ((FlowProxy.ObjectGateway) it.next()).detach();

			// Check if playback and proceed to StopState for all stream graphs...

			if (runState > STATE_STOP) {
				it = proxy.getStateHandlerIterator();
				while ( it.hasNext() ) ((ProxyStateHandler) it.next()).processStopping(this);
			}
		}

		runState = STATE_VOID;

		// The state is already VOID here, so a throw from reset or close still leaves the manager
		// unusable through hasEntity once finally runs.
		try {
			dxcManager.reset();
			notificationThread.stopFlag = true;
			try { notificationThread.interrupt(); notificationThread.join(); }
			catch (InterruptedException e) { /* do nothing */ }
			// Delivered on this thread after the join, so no new notification arrives while the
			// queue drains.
			notificationThread.flushEvents();
			dxcManager.close();
		} finally {
			// Runs even when a teardown step throws; handlers added directly through
			// addRPCInvokeAdapter belong to no proxy and stay registered.
			dxcManager = null;
			notificationThread = null;

			// Detach all invoke handlers

			Iterator<RPCInvokeHandler> it2;
			proxyIter = proxyList.iterator();
			while (proxyIter.hasNext())
			{
				FlowProxy proxy = proxyIter.next();

				it2 = proxy.getInvokeHandlerIterator();
				while ( it2.hasNext() ) removeDispatchHandler( it2.next() );
			}
			proxyList.clear();
		}
	}
	
	/**
	 * Returns null and registers nothing when there is no builder or the built XML is null or
	 * blank.
	 */
	public FlowProxy loadProxy ( FlowProxyBuilder builder ) throws ParsecException {
		if (dxcManager == null)
			throw new InternalParsecException("Invalid state, no DXC manager object");
		
		if (builder == null) return null;

		FlowProxy proxy = new FlowProxy(this);
		FlowProxyEditor editor = new FlowProxyEditor ( proxy, this );
		
		builder.buildFlowProxy(editor);
		
		editor.reset();
		
		String xmlString = proxy.getXML();
		if (xmlString == null) return null;
		
		// Trims the text and collapses each run of newlines into one, so "a\n\n\nb" becomes
		// "a\nb"; this normalized text is what gets logged and built.
		xmlString = xmlString.trim().replaceAll("\n+", "\n");
		if (xmlString == null || xmlString.length() == 0) return null;
		
		fireLogListenerEvent(new DXCLogEvent(this, "::loadSetup::\n" + xmlString + "\n"));
		
		// Handlers go into the dispatch map before the build and are taken out again if it throws;
		// gateways are attached only after it succeeds.
		Iterator<RPCInvokeHandler> it = proxy.getInvokeHandlerIterator();
		while ( it.hasNext() ) addDispatchHandler( it.next() );
		
		try {
			proxy.graphHandle = dxcManager.buildFromXML(xmlString);
		} catch (Throwable e) {
			it = proxy.getInvokeHandlerIterator();
			while ( it.hasNext() ) removeDispatchHandler( it.next() );
			
			if (e instanceof DXCException)
				throw new InternalParsecException(((DXCException)e).getDXCMessage()).setDetails(
						buildTraceDetails((DXCException)e, xmlString) );
			throw new InternalParsecException().setDetails(ParsecTools.getTraceDetails(e));
		}

		Iterator<?> proxyIter = proxy.getObjectGatewayIterator();
		while (proxyIter.hasNext()) ((FlowProxy.ObjectGateway) proxyIter.next()).attach();
		
		proxyList.add(proxy);
		return proxy;
	}

	/**
	 * Builds from raw XML, so the proxy gets only a graph handle, with no gateways or handlers to
	 * register.
	 */
	public FlowProxy loadProxy ( String xmlString ) throws ParsecException {
		if (dxcManager == null)
			throw new InternalParsecException("Invalid state, no DXC manager object");
		
		if (xmlString == null) return null;
		
		xmlString = xmlString.trim().replaceAll("\n+", "\n");
		if (xmlString == null || xmlString.length() == 0) return null;
		
		fireLogListenerEvent(new DXCLogEvent(this, "::loadSetup::\n" + xmlString + "\n"));
		
		FlowProxy proxy = new FlowProxy(this);
		
		try {
			proxy.graphHandle = dxcManager.buildFromXML(xmlString);
		} catch (Throwable e) {
			if (e instanceof DXCException)
				throw new InternalParsecException(((DXCException)e).getDXCMessage()).setDetails(
						buildTraceDetails((DXCException)e, xmlString) );
			throw new InternalParsecException().setDetails(ParsecTools.getTraceDetails(e));
		}

		proxyList.add(proxy);
		return proxy;
	}

	public String remotePost ( int rla, String parm ) throws ParsecException {
		if (dxcManager == null) throw new InternalParsecException("Invalid state, no DXC manager object");
		try { return dxcManager.remotePost(rla, parm); }
		catch (DXCException e) {
			throw new InternalParsecException(e.getDXCMessage()).setDetails(buildTraceDetails(e, null));
		}
	}

	public void play ( String drvPlugin ) throws ParsecException {
		if (dxcManager == null)
			throw new InternalParsecException("Invalid state, no DXC manager object");
		
		// The DXC call comes first, so a failure leaves runState and the state handlers untouched.
		try { dxcManager.play(drvPlugin); }
		catch (DXCException e) {
			throw new InternalParsecException(e.getDXCMessage()).setDetails(buildTraceDetails(e, null));
		}
		
		// processStarted fires only when leaving STOP: stop followed by play notifies, while play
		// followed by pause or preload does not.
		if (runState <= STATE_STOP) {
			Iterator<?> it, proxyIter = proxyList.iterator();
			while ( proxyIter.hasNext() ) {
				it = ((FlowProxy) proxyIter.next()).getStateHandlerIterator();
				while ( it.hasNext() ) ((ProxyStateHandler) it.next()).processStarted(this);
			}
		}
		runState = STATE_PLAY;
	}

	public void pause ( String drvPlugin ) throws ParsecException {
		if (dxcManager == null)
			throw new InternalParsecException("Invalid state, no DXC manager object");
		
		try { dxcManager.pause(drvPlugin); }
		catch (DXCException e) {
			throw new InternalParsecException(e.getDXCMessage()).setDetails(buildTraceDetails(e, null));
		}
		
		// Same start-notification rule as play.
		if (runState <= STATE_STOP) {
			Iterator<?> it, proxyIter = proxyList.iterator();
			while ( proxyIter.hasNext() ) {
				it = ((FlowProxy) proxyIter.next()).getStateHandlerIterator();
				while ( it.hasNext() ) ((ProxyStateHandler) it.next()).processStarted(this);
			}
		}
		runState = STATE_PAUSE;
	}

	public void preload ( String drvPlugin ) throws ParsecException {
		if (dxcManager == null)
			throw new InternalParsecException("Invalid state, no DXC manager object");
		
		try { dxcManager.preload(drvPlugin); }
		catch (DXCException e) {
			throw new InternalParsecException(e.getDXCMessage()).setDetails(buildTraceDetails(e, null));
		}
		
		if (runState <= STATE_STOP) {
			Iterator<?> it, proxyIter = proxyList.iterator();
			while ( proxyIter.hasNext() ) {
				it = ((FlowProxy) proxyIter.next()).getStateHandlerIterator();
				while ( it.hasNext() ) ((ProxyStateHandler) it.next()).processStarted(this);
			}
		}
		runState = STATE_PRELOAD;
	}
	
	/**
	 * Passed straight to the manager; runState is unchanged.
	 */
	public void seek ( int msec, String unit ) throws ParsecException {
		if (dxcManager == null)
			throw new InternalParsecException("Invalid state, no DXC manager object");
		
		try { dxcManager.seek(msec, unit); }
		catch (DXCException e) {
			throw new InternalParsecException(e.getDXCMessage()).setDetails(buildTraceDetails(e, null));
		}
	}
	
	public void stop ( String unit ) throws ParsecException {
		if (dxcManager == null)
			throw new InternalParsecException("Invalid state, no DXC manager object");

		Iterator<?> it, proxyIter;
		
		// processStopping fires only when leaving play, pause or preload; the state becomes STOP
		// before idle is called.
		if (runState > STATE_STOP) {
			proxyIter = proxyList.iterator();
			while ( proxyIter.hasNext() ) {
				it = ((FlowProxy) proxyIter.next()).getStateHandlerIterator();
				while ( it.hasNext() ) ((ProxyStateHandler) it.next()).processStopping(this);
			}
		}
		runState = STATE_STOP;
		dxcManager.idle(unit);
	}

	/**
	 * Broker-level adapters use objID 0 and an Integer selector, so their key is (selector << 16)
	 * | 0, and the wildcard lookup reaches them for every event whose receiver RLA equals the
	 * selector.
	 */
	@Override
	public void addRPCInvokeAdapter(RPCInvokeAdapter adapter) {
		if (adapter.selector == null || (! (adapter.selector instanceof Integer)))
			throw new IllegalArgumentException("Selector must be an Integer object");
		RPCInvokeHandler handler = createRPCInvokeHandler(0, adapter);
		addDispatchHandler(handler);
	}

	@Override
	public void removeRPCInvokeAdapter(RPCInvokeAdapter adapter) {
		if (adapter.selector == null || (! (adapter.selector instanceof Integer)))
			throw new IllegalArgumentException("Selector must be an Integer object");
		int lsnID = ((Integer) adapter.selector).intValue();
		// Same key that addRPCInvokeAdapter produced, since both pass objID 0.
		Integer key = createDispatcherKey(lsnID, 0);
		// Removes the oldest handler registered for this adapter instance.
		RPCInvokeHandler handler = null;
		synchronized (rpcDispatchMap) {
			RPCInvokeHandler[] a = rpcDispatchMap.get(key);
			for (int i = 0; handler == null && a != null && i < a.length; i++)
				if (a[i].adapter == adapter) handler = a[i];
		}
		// Matching is by adapter identity; if no handler is found, the method throws.
		boolean rcode = handler != null && removeDispatchHandler(handler);
		if (!rcode) throw new IllegalArgumentException("RPC invoke adapter not found");
	}

	@Override
	public void logInfo(String note) {
		// Posts the note to a fixed RLA; when remotePost throws a ParsecException, the note is
		// printed instead.
		try {
			remotePost(65281, note);
		} catch (ParsecException e) {
			System.out.println(note);
			return;
		}
	}
}
