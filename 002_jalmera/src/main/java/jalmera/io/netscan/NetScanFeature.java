/*
 * Base feature description whose getters return -1 or null unless overridden.
 */
package jalmera.io.netscan;

public class NetScanFeature
{
	public int getServiceType()
	{
		return -1;
	}
	
	public int getFeatureID()
	{
		return -1;
	}
	
	public String getFeatureName()
	{
		return null;
	}
}
