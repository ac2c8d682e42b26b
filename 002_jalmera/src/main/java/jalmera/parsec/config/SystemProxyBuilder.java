package jalmera.parsec.config;

import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.routes.FlowProxyBuilder;
import jalmera.parsec.routes.FlowProxyEditor;
import jalmera.parsec.routes.LocalObjectAgent;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the flow proxy of a system panel: its stems as one dxcSetup document. As the playlist's
 * MediaProxyBuilder does, each DSP plugin becomes a filter driver of its own whose service joins
 * the patch list, and disabled elements are left out.
 */
public class SystemProxyBuilder implements FlowProxyBuilder
{
    private WSystemPanel systemPanel;
    
    
    /**
     * ConfigXMLWriter with its plugin hooks filled. Panels with an object agent get an objID, and
     * the agent's setup entries join their setup.
     */
    private static class ProxyWriter extends ConfigXMLWriter
    {
        private FlowProxyEditor editor;
        private StringBuilder pluginXML = new StringBuilder ();
        private String objectSetup;
        
        
        ProxyWriter (FlowProxyEditor editor)
        {
            this.editor = editor;
        }
        
        
        /**
         * Puts the objID of a panel with an object agent and returns the agent's setup entries,
         * or null without an agent.
         */
        private String addObject (WConfigPanel panel, Map<String, String> attributes)
        {
            LocalObjectAgent objectAgent = panel.getObjectAgent ();
            if (objectAgent == null)
                return null;
            int objID = editor.getNextObjectNum ();
            attributes.put ("objID", Integer.toString (objID));
            return editor.addObjectAgent (objID, objectAgent);
        }
        
        
        private void writeTag (String indent, String elementName,
             Map<String, String> attributes, String tagEnd)
        {
            pluginXML.append (indent);
            pluginXML.append ("<");
            pluginXML.append (elementName);
            for (Map.Entry<String, String> attribEntry : attributes.entrySet ())
            {
                if (attribEntry.getValue () != null)
                    writeAttribute (indent, pluginXML, attribEntry.getKey (), attribEntry.getValue ());
            }
            pluginXML.append (tagEnd);
        }
        
        
        /**
         * Writes the filter driver of a DSP panel, with one service of the given name that
         * patches to the given list.
         */
        private void buildPlugin (WConfigPanel panel, int serviceType,
             String serviceName, String patch, String fork)
        {
            PluginStyle pluginStyle = new PluginStyle (panel.getAttrib ("style"));
            Map<String, String> attributes = new LinkedHashMap<> ();
            attributes.put ("driverID", pluginStyle.getDriverID ());
            attributes.put ("style", pluginStyle.getStyle ());
            attributes.put ("fork", fork);
            String setup = addObject (panel, attributes);
            attributes.put ("setup", ParsecTools.stripString (setup));
            attributes.put ("rpc", ParsecTools.stripString (panel.getAttrib ("rpc")));
            writeTag ("  ", "filterDriver", attributes, ">\n");
            
            attributes.clear ();
            attributes.put ("style", ParsecTools.stripString (ParsecTools.getServiceTypeText (serviceType)));
            attributes.put ("name", serviceName);
            attributes.put ("patch", patch);
            writeTag ("    ", "service", attributes, " />\n");
            pluginXML.append ("  </filterDriver>\n");
        }
        
        
        /**
         * The lane's service is named by the plugin name, which joins the patch list.
         */
        @Override
        protected String buildSourcePlugin (WSourceDSPPanel panel)
        {
            String patch = storeCopies (panel.getStemPanels ());
            if (patch == null)
            {
                patch = panel.getAttrib ("patch");
                if (patch != null)
                    patch = patch.strip ();
            }
            buildPlugin (panel, panel.getInputType (), panel.getPluginName (), patch,
                 storeFork (panel.getBranchPanels ()));
            return panel.getPluginName ();
        }
        
        
        /**
         * The first plugin's service takes the sink service's name, and each one patches to the
         * next by its plugin name. The sink service is then looked up under the name the last one
         * patches to. Transparent plugins pass through.
         */
        @Override
        protected String buildSinkPlugin (String lookupName, WSinkDSPPanel panel)
        {
            int serviceType = panel.getInputType ();
            for (WConfigPanel dspPanel = panel; dspPanel instanceof WSinkDSPPanel;
                 dspPanel = dspPanel.getStemPanel (0))
            {
                if (dspPanel.getAttrib ("style") == null)
                    continue;
                String pluginName = ((WSinkDSPPanel) dspPanel).getPluginName ();
                buildPlugin (dspPanel, serviceType, lookupName, pluginName, null);
                lookupName = pluginName;
            }
            return lookupName;
        }
        
        
        /**
         * Disabled lanes are left out of the list. With none left, the patch is void.
         */
        @Override
        protected String storeCopies (Component [] stemPanels)
        {
            if (stemPanels == null)
                return null;
            ArrayList<Component> enabledPanels = new ArrayList<> ();
            for (Component stemPanel : stemPanels)
            {
                if (((WConfigPanel) stemPanel).getAttrib ("enabled") == null)
                    enabledPanels.add (stemPanel);
            }
            if (enabledPanels.isEmpty ())
                return "";
            return super.storeCopies (enabledPanels.toArray (new Component [0]));
        }
        
        
        @Override
        protected void getAttributes (WConfigPanel configPanel, ElementBody elementBody)
        {
            super.getAttributes (configPanel, elementBody);
            objectSetup = addObject (configPanel, elementBody.attributes);
        }
        
        
        /**
         * writePanel calls this right after getAttributes of the same panel, and the setup
         * attribute is in place by then.
         */
        @Override
        protected void writeElement (String indent, StringBuilder builder, ElementBody elementBody)
        {
            if (objectSetup != null)
            {
                String setup = ParsecTools.concatSetupParam (elementBody.attributes.get ("setup"), objectSetup);
                if (setup != null)
                    elementBody.attributes.put ("setup", setup);
                objectSetup = null;
            }
            super.writeElement (indent, builder, elementBody);
        }
        
        
        /**
         * A disabled feed, trunk or jack is left out with all it holds.
         */
        @Override
        public void writePanel (String indent, StringBuilder builder, WConfigPanel configPanel)
        {
            if (configPanel.getAttrib ("enabled") == null)
                super.writePanel (indent, builder, configPanel);
        }
    }
    
    
    public SystemProxyBuilder (WSystemPanel systemPanel)
    {
        this.systemPanel = systemPanel;
    }
    
    
    /**
     * A system without stems gives no document.
     */
    @Override
    public void buildFlowProxy (FlowProxyEditor editor) throws ParsecException
    {
        int stemCount = systemPanel.getStemPanelCount ();
        if (stemCount == 0)
            return;
        ProxyWriter proxyWriter = new ProxyWriter (editor);
        StringBuilder systemXML = new StringBuilder ();
        for (int stemIndex = 0; stemIndex < stemCount; stemIndex++)
            proxyWriter.writePanel ("  ", systemXML, systemPanel.getStemPanel (stemIndex));
        editor.setXML ("<dxcSetup>\n" + proxyWriter.pluginXML + systemXML + "</dxcSetup>");
    }
}
