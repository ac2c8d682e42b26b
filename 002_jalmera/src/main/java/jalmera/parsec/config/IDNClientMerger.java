/*
 * Adapts NetScanMerger to servers found through IDN hello scanning. It sets the feature ID key to
 * serviceID, uses the IDN hello UDP port as the default port, places an IDN hello server under the
 * parent's first module schema styled IDN-RT and a feature under the parent's first service
 * schema. Checked state is set only on module and sink service panels.
 */
package jalmera.parsec.config;

import jalmera.io.idn.IDNHelloConstants;
import jalmera.io.netscan.NetScanFeature;
import jalmera.io.netscan.NetScanServer;
import jalmera.io.netscan.proto.IDNHelloServer;

class IDNClientMerger extends NetScanMerger
{
    

    // ****************************************************************
    // *           IDNClientMerger constructor
    // ****************************************************************


    public IDNClientMerger (WConfigPanel rootPanel)
    {
        super (rootPanel);
        
        // Assigned after super returns, so it replaces whatever value the parent constructor left
        // in the inherited field.
        featureIDKey = "serviceID";
    }


    // ****************************************************************
    // *           Differentiation from NetScanMerger
    // ****************************************************************


    @Override
    protected int getDefaultPort ()
    {
        return IDNHelloConstants.IDNVAL_HELLO_UDP_PORT;
    }
    
    
    @Override
    protected ConfigSchema.Element getServerSchema (WConfigPanel netParentPanel,
         NetScanServer netServer)
    {
        // The first matching schema is returned.

        ConfigSchema.Module idnRoot = null;
        // Servers of any other type get no schema, so null is returned.
        if (netServer instanceof IDNHelloServer)
        {
            ConfigSchema.Element [] childSchemas =
                 netParentPanel.getElementSchema ().getChildSchemas ();
            int childCount = (childSchemas == null) ? 0 : childSchemas.length;
            for (int childIndex = 0; childIndex < childCount; childIndex++)
            {
                ConfigSchema.Element childSchema = childSchemas [childIndex];
                if (childSchema instanceof ConfigSchema.Module == false)
                    continue;

                ConfigSchema.Module module = (ConfigSchema.Module) childSchema;
                // The style is compared exactly, case included.
                boolean isIDNRT = module.getStyle ().equals
                     ("IDN-RT");
                if (isIDNRT == false)
                    continue;

                idnRoot = module;
                break;
            }
        }
        return idnRoot;
    }


    @Override
    protected ConfigSchema.Element getFeatureSchema (WConfigPanel netParentPanel,
         NetScanFeature netFeature)
    {
        ConfigSchema.Element featureSchema = null;

        // The feature itself is not inspected: every feature gets the first Service child, or null
        // when there is none.
        ConfigSchema.Element [] childSchemas =
                 netParentPanel.getElementSchema ().getChildSchemas ();
        int childCount = (childSchemas == null) ? 0 : childSchemas.length;
        for (int childIndex = 0; childIndex < childCount; childIndex++)
        {
            ConfigSchema.Element childSchema = childSchemas [childIndex];
            if (childSchema instanceof ConfigSchema.Service == false)
                continue;

            featureSchema = childSchema;
            break;
        }

        return featureSchema;
    }
    
    
    @Override
    protected void setServerChecked (WConfigPanel idnPanel, boolean checked)
    {
        // Other panel types are left unchanged.
        if (idnPanel instanceof WModulePanel)
            ((WModulePanel) idnPanel).setChecked (checked);
    }


 @Override
    protected void setFeatureChecked (WConfigPanel idnServicePanel, boolean checked)
    {
        // Only sink service panels are checked; any other feature panel is left unchanged.
        if (idnServicePanel instanceof WSinkServicePanel)
            ((WSinkServicePanel) idnServicePanel).setChecked (checked);
    }

        
}

// end of class IDNClientMerger
