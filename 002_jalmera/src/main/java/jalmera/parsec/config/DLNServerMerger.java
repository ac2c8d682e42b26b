/*
 * Adapts ScanServerMerger to DLN feed servers: it gives them a fixed default port, exposes the
 * entries of their capture map as child items, and places them under the parent's first styled
 * child schema whose style is IDN-RT. Servers of other types fall through to the inherited port
 * and preset, and get no child items and no schema.
 */
package jalmera.parsec.config;

import jalmera.io.dln.DLNCaptureMap;
import jalmera.io.netscan.proto.DLNFeedServer;

import java.util.Collection;

class DLNServerMerger extends ScanServerMerger
{

    // ****************************************************************
    // *           DLNServerMerger constructor
    // ****************************************************************


    public DLNServerMerger (ScanPanelMerger narrowingParentMerger)
    {
        super (narrowingParentMerger);
    }


    // ****************************************************************
    // *           Differentiation from ScanServerMerger
    // ****************************************************************


    @Override
    protected int getDefaultPort (Object netServer)
    {
        // Any other server keeps the inherited default port.
        if (netServer instanceof DLNFeedServer)
            return 7272;

        return super.getDefaultPort (netServer);
    }
    
    
    @Override
    protected void setChecked (WConfigPanel serverPanel, boolean checked, boolean modified)
    {
        // Only feed panels carry a checked state; other panels are left unchanged.
        if (serverPanel instanceof WFeedPanel)
            ((WFeedPanel) serverPanel).setChecked (checked);
    }


    @Override
    protected Collection<?> getChildItems (Object netServerRawData)
    {
        if (netServerRawData instanceof DLNFeedServer)
        {
            DLNCaptureMap captureMap = ((DLNFeedServer) netServerRawData).getCaptureMap ();
            // A feed server without a capture map yields null, the same as a server of another
            // type, rather than an empty collection.
            if (captureMap == null)
                return null;
            return captureMap.getCaptureCollection ();
        }
        return null;
    }
    
    
    @Override
    protected Object getChildPreset (Object netServerRawData)
    {
        // A new preset entry is created on each call, so callers never share one instance.
        if (netServerRawData instanceof DLNFeedServer)
            return new DLNCaptureMap.CaptureEntry (0, null);
        return super.getChildPreset (netServerRawData);
    }


    @Override
    protected ConfigSchema.Element findElementSchema (WConfigPanel netParentPanel,
         Object netServerRawData)
    {
        if (netServerRawData instanceof DLNFeedServer)
        {
            // The first matching schema is returned.

            ConfigSchema.Element [] childSchemas = netParentPanel.getElementSchema ().getChildSchemas ();
            int childCount = (childSchemas == null) ? 0 : childSchemas.length;
            for (int childIndex = 0; childIndex < childCount; childIndex++)
            {
                ConfigSchema.Element childSchema = childSchemas [childIndex];
                // Children without a style are skipped; the style is compared exactly, case
                // included.
                if (childSchema instanceof ConfigSchema.StyledElement == false)
                    continue;
                String schemaStyle = ((ConfigSchema.StyledElement) childSchema).getStyle ();
                boolean isIDNRT = schemaStyle.equals ("IDN-RT");
                if (isIDNRT == false)
                    continue;
                return childSchema;
            }
        }
        return null;
    }


}

// end of class DLNServerMerger
