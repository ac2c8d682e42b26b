/*
 * Holds one setup element: a map of named setup arguments, the current RPC argument string, and a
 * LocalObjectAgent that receives RPC argument updates and invoke adapters. Setup arguments are
 * serialized through SetupArgIO.writeParam. updateRPCArg stores the new string and also forwards
 * it to the agent, while the constructors only store it.
 */
package jalmera.parsec.routes;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SetupElement
{
	private LocalObjectAgent objectAgent = new LocalObjectAgent();


	LocalObjectAgent getObjectAgent()
	{
		return objectAgent;
	}


	// Setup element
	private Map<String, String> setupMap;

	// RPC arguments are loaded and updated dynamically
	private String rpcArg;


	// Construct/Accessors

	public SetupElement()
	{
		this.setupMap = null;
	}


	public SetupElement(Map<String, String> setupMap)
	{
		this.setupMap = setupMap;
	}


	public SetupElement(String rpcArg)
	{
		this.rpcArg = rpcArg;
	}


	public SetupElement(Map<String, String> setupMap, String rpcArg)
	{
		this.setupMap = setupMap;
		this.rpcArg = rpcArg;
	}


	public String getSetupArg(String key)
	{
		if (setupMap == null){
			return null;
		}
		return this.setupMap.get(key);
	}


	/**
	 * Creates the map on first use as a LinkedHashMap, so arguments added this way serialize in
	 * insertion order.
	 */
	public void putSetupArg(String key, String value)
	{
		if (setupMap == null){
			setupMap = new LinkedHashMap<String, String>();
		}
		setupMap.put(key, value);
	}


	/**
	 * Returns null for both a missing and an empty map. Otherwise, for example, mode→fast and
	 * gain→2 give mode:"fast";gain:"2";.
	 */
	public String getSetupArgs()
	{
		if (setupMap == null){
			return null;
		}
		if (setupMap.size() == 0){
			return null;
		}

		StringBuilder builder = new StringBuilder();

		Map.Entry<String, String> entry;
		Iterator<Map.Entry<String, String>> setupIt = setupMap.entrySet().iterator();
		while (setupIt.hasNext()){
			entry = setupIt.next();
			SetupArgIO.writeParam(builder, entry.getKey(), entry.getValue());
		}

		return builder.toString();
	}


	public String getRPCArg()
	{
		return rpcArg;
	}


	// Reset the current RPC argument string
	public void updateRPCArg(String rpcArg)
	{
		this.rpcArg = rpcArg;
		if (objectAgent == null){
			objectAgent = new LocalObjectAgent();
		}
		// No comparison with the previous value is made, so every call forwards the string to the
		// agent.
		objectAgent.fwdCall(rpcArg);
	}


	/**
	 * Null adapters are ignored. The method is synchronized with removeInvokeAdapter on this
	 * element, so adding and removing never run at the same time.
	 */
	public synchronized void addInvokeAdapter(RPCInvokeAdapter adapter)
	{
		if (adapter == null){
			return;
		}

		if (objectAgent == null){
			objectAgent = new LocalObjectAgent();
		}
		objectAgent.addRPCInvokeAdapter(adapter);
	}


	public synchronized void removeInvokeAdapter(RPCInvokeAdapter adapter)
	{
		if (adapter == null){
			return;
		}

		if (objectAgent != null){
			objectAgent.removeRPCInvokeAdapter(adapter);
		}
	}
}
