/*
 * Serializes a tree of configuration panels into indented XML text. writePanel wraps a panel in an
 * ElementBody, lets getAttributes fill its attributes and setup parameters in schema order, folds
 * the parameters into one setup attribute and hands the body to writeElement. writeElement then
 * calls writePanel again for each nested branch and stem panel. Nested stems and branches that can
 * be expressed as a patch or fork string are written into those attributes instead, and the body's
 * panel arrays are cleared so writeElement does not also write them as child elements.
 */
package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;
import jalmera.parsec.SetupArgIO;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Has no fields, so every method works only on its arguments and the ElementBody passed along, and
 * one instance can write any number of panel trees.
 */
public class ConfigXMLWriter
{
    
    
    /**
     * Working state for one element while it is written: getAttributes fills the two maps and may
     * clear the panel arrays, then writeElement reads all of them.
     */
    public static class ElementBody
    {
        public ConfigSchema.Element elementSchema;
        public String elementName;
        
        /**
         * LinkedHashMap keeps insertion order, which is the schema's attribute order, so
         * attributes are written in that order; a later put on an existing key keeps that key's
         * place.
         */
        public Map<String, String> attributes;
        /**
         * Setup parameter values by name, collected only while the schema's setup attribute is
         * handled.
         */
        public Map<String, String> parameters;
        
        /**
         * Null rather than empty when the panel has none; a non-null array here means these panels
         * still have to be written as child elements.
         */
        public Component [] branchPanels;
        public Component [] stemPanels;
        
        
        public ElementBody (WConfigPanel panel)
        {
            elementSchema = panel.getElementSchema ();
            elementName = elementSchema.getName ();
            
            attributes = new LinkedHashMap<> ();
            parameters = new LinkedHashMap<> ();
            
            // Empty arrays are turned into null so every later test only has to check for null.
            branchPanels = panel.getBranchPanels ();
            if ((branchPanels != null) && (branchPanels.length == 0))
                branchPanels = null;
            stemPanels = panel.getStemPanels ();
            if ((stemPanels != null) && (stemPanels.length == 0))
                stemPanels = null;
        }
        
        
    }
    
    
    
    /**
     * Returns the patch text for a lane that cannot be stored by its own patch; a null result
     * makes storeCopies give up, so the lanes stay nested elements.
     */
    protected String buildSourcePlugin (WSourceDSPPanel panel)
    {
        return null;
    }
    
    
    /**
     * Returns the lookup value for a sink service whose only stem is a DSP plugin; on null the
     * plugin stem is kept as a nested element and no lookup attribute is written.
     */
    protected String buildSinkPlugin (String lookupName, WSinkDSPPanel panel)
    {
        return null;
    }
    
    
    /**
     * Joins the patch text of each source lane into one comma-separated string, or returns null
     * when any lane cannot be expressed that way, in which case the caller keeps the stems as
     * nested elements. Stems that are not WSourceDSPPanel are skipped without a separator.
     * Example: three transparent lanes with patches "a", " b " and none give "a,b,".
     */
    protected String storeCopies (Component [] stemPanels)
    {
        // No stems gives null, not an empty string, so the caller treats it as nothing stored.
        if ((stemPanels == null) || (stemPanels.length == 0))
            return null;
        
        StringBuilder builder = new StringBuilder ();
        int storedLanes = 0;
        for (int stemIndex = 0, stemCount = stemPanels.length;
             stemIndex < stemCount; stemIndex++)
        {
            Component stemComp = stemPanels [stemIndex];
            if (stemComp instanceof WSourceDSPPanel == false)
                continue;
            WSourceDSPPanel sourcePanel = (WSourceDSPPanel) stemComp;
            
            // Enabled transparent lanes without branches are stored by their
            // own patch (or their nested stems); all others need a DSP plugin
            // source.
            
            String lanePatch;
            // A missing style counts as transparent. Only enabled transparent lanes without
            // branches are stored from their own patch or nested stems; a patch list cannot tell
            // that a lane is disabled.
            String laneStyle = ParsecTools.stripString (sourcePanel.getAttrib
                 ("style"));
            if (((laneStyle == null) || laneStyle.equals ("transparent")) &&
                (sourcePanel.getBranchPanelCount () == 0) &&
                (sourcePanel.getAttrib ("enabled") == null))
            {
                // Nested stems take precedence over the lane's own patch attribute, and the
                // recursive call joins them with the same comma, so a nested list is flattened
                // into this one.
                Component [] subStems = sourcePanel.getStemPanels ();
                if ((subStems != null) && (subStems.length == 0))
                    subStems = null;
                if (subStems != null)
                {
                    // One lane that cannot be stored aborts the whole list rather than producing a
                    // partial patch.
                    lanePatch = storeCopies (subStems);
                    if (lanePatch == null)
                        return null;
                }
                else
                {
                    // A missing patch counts as an empty lane, which still takes its place and
                    // separator in the list.
                    lanePatch = sourcePanel.getAttrib ("patch");
                    if (lanePatch == null)
                        lanePatch = "";
                    else
                        lanePatch = lanePatch.strip ();
                }
            }
            else
                lanePatch = buildSourcePlugin (sourcePanel);
            
            // Covers the plugin case, whose null result likewise discards the whole list.
            if (lanePatch == null)
                return null;
            
            // The separator goes before every lane except the first stored one.
            if (storedLanes++ != 0)
                builder.append (",");
            
            builder.append (lanePatch);
        }
        
        String storedPatch = builder.toString ();
        return storedPatch;
    }
    
    
    /**
     * Joins the patch text of each branch with " | ", taking a branch's nested stems through
     * storeCopies when it has any and its own patch attribute otherwise. Example: a branch with
     * patch "x" followed by one whose stems store as "a,b" gives "x | a,b". Components that are
     * not WBranchPanel are skipped, and null is returned as soon as one branch's stems cannot be
     * stored.
     */
    protected String storeFork (Component [] branchPanels)
    {
        if ((branchPanels == null) || (branchPanels.length == 0))
            return null;
        
        StringBuilder builder = new StringBuilder ();
        int storedBranches = 0;
        for (int branchIndex = 0, branchCount = branchPanels.length;
             branchIndex < branchCount; branchIndex++)
        {
            Component branchComp = branchPanels [branchIndex];
            if (branchComp instanceof WBranchPanel == false)
                continue;
            WBranchPanel branchPanel = (WBranchPanel) branchComp;
            
            String branchPatch;
            Component [] branchStems = branchPanel.getStemPanels ();
            if ((branchStems != null) && (branchStems.length == 0))
                branchStems = null;
            if (branchStems != null)
            {
                branchPatch = storeCopies (branchStems);
                if (branchPatch == null)
                    return null;
            }
            else
            {
                // A branch with neither stems nor patch adds an empty entry, so "x" followed by
                // such a branch gives "x | ".
                branchPatch = branchPanel.getAttrib ("patch");
                if (branchPatch == null)
                    branchPatch = "";
                else
                    branchPatch = branchPatch.strip ();
            }
            
            if (storedBranches++ != 0)
                builder.append (" | ");
            
            builder.append (branchPatch);
        }
        
        String storedPatch = builder.toString ();
        return storedPatch;
    }
    
    
    /**
     * Supplies a patch when the panel has neither stems nor its own patch attribute; on null no
     * patch attribute is written.
     */
    protected String resolveAutoPatch (WConfigPanel configPanel)
    {
        return null;
    }
    
    
    /**
     * Walks the schema's attributes in order and fills elementBody.attributes, plus
     * elementBody.parameters for the setup attribute; attributes whose value ends up null are left
     * out. The patch, fork and sink name cases clear stemPanels or branchPanels, so their order in
     * the schema decides which case still sees the nested panels.
     */
    protected void getAttributes (WConfigPanel configPanel,
         ElementBody elementBody)
    {
        ConfigSchema.Attrib [] attribArray = elementBody.elementSchema.getAttribs ();
        int attribCount = (attribArray == null) ? 0 : attribArray.length;
        for (int attribIndex = 0; attribIndex < attribCount; attribIndex++)
        {
            ConfigSchema.Attrib xmlAttrib = attribArray [attribIndex];
            String attribName = xmlAttrib.getName ();
            
            String attribValue;
            // The setup attribute only reserves its slot here with an empty value; writePanel
            // later replaces it with the encoded parameters in the same position, or removes it
            // when there are none.
            if (attribName.equals ("setup"))
            {
                ConfigSchema.Param [] paramArray = elementBody.elementSchema.getParams ();
                int paramCount = (paramArray == null) ? 0 : paramArray.length;
                for (int paramIndex = 0; paramIndex < paramCount; paramIndex++)
                {
                    ConfigSchema.Param xmlParam = paramArray [paramIndex];
                    String paramName = xmlParam.getName ();
                    Object paramValue = configPanel.getSetupValue (xmlParam.getName ());
                    // Parameters without a value are not collected, so they never reach the setup
                    // string.
                    if (paramValue != null)
                        elementBody.parameters.put (paramName, paramValue.toString ());
                }
                
                attribValue = "";
            }
            else if (attribName.equals ("patch"))
            {
                // On success the stems are cleared so writeElement does not repeat them as child
                // elements; on null they stay nested and no patch attribute is written.
                if (elementBody.stemPanels != null)
                {
                    attribValue = storeCopies (elementBody.stemPanels);
                    if (attribValue != null)
                        elementBody.stemPanels = null;
                }
                else
                {
                    // An explicit patch attribute wins over resolveAutoPatch.
                    attribValue = configPanel.getAttrib (attribName);
                    if (attribValue != null)
                        attribValue = attribValue.strip ();
                    else
                        attribValue = resolveAutoPatch (configPanel);
                }
            }
            else if (attribName.equals ("fork"))
            {
                // Without branches no fork attribute is written at all.
                if (elementBody.branchPanels != null)
                {
                    attribValue = storeFork (elementBody.branchPanels);
                    if (attribValue != null)
                        elementBody.branchPanels = null;
                }
                else
                    attribValue = null;
            }
            
            // A sink service with a single DSP plugin stem is referenced by
            // a lookup= attribute instead of a nested element; any other
            // stems of a sink service are dropped.
            
            else if (attribName.equals ("name")
                && (configPanel instanceof WSinkServicePanel) &&
                (elementBody.stemPanels != null))
            {
                // The name attribute itself is still written below; only the handling of the stems
                // differs from the default case.
                attribValue = ParsecTools.stripString (configPanel.getAttrib
                     (attribName));
                if ((elementBody.stemPanels.length == 1) &&
                    (elementBody.stemPanels [0] instanceof WSinkDSPPanel))
                {
                    WSinkDSPPanel dspPanel = (WSinkDSPPanel) elementBody.stemPanels [0];
                    String lookupName = buildSinkPlugin (attribValue, dspPanel);
                    if (lookupName != null)
                    {
                        // lookup is put before name reaches the map, so it appears ahead of name
                        // in the written element.
                        elementBody.attributes.put ("lookup", lookupName);
                        elementBody.stemPanels = null;
                    }
                }
                else
                {
                    elementBody.stemPanels = null;
                }
            }
            else
            {
                attribValue = configPanel.getAttrib (attribName);
                attribValue = ParsecTools.stripString (attribValue);
            }
            
            if (attribValue != null)
                elementBody.attributes.put (attribName, attribValue);
        }
    }
    
    
    /**
     * Escapes what a single-quoted XML attribute value cannot hold as it is. '&' goes first, so
     * the entities added after it are not escaped again.
     */
    public static String escapeAttribute (String attribValue)
    {
        // Example: a<b&'c becomes a&lt;b&amp;&apos;c; double quotes and '>' pass unchanged, which
        // single quoting allows.
        return attribValue.replace ("&", "&amp;").replace ("<", "&lt;").replace ("'", "&apos;");
    }
    
    
    /**
     * The value is written escaped, between single quotes.
     */
    protected void writeAttribute (String indent, StringBuilder builder,
         String attribName, String attribValue)
    {
        // Produces text such as " name='value'"; the leading space separates it from the element
        // name or the previous attribute.
        builder.append (" ");
        builder.append (attribName);
        builder.append ("='");
        builder.append (escapeAttribute (attribValue));
        builder.append ("'");
    }
    
    
    /**
     * Writes the opening tag with its attributes, then either closes it as empty or writes the
     * nested panels two spaces deeper followed by a closing tag. Branch panels come before stem
     * panels, and each nested component must be a WConfigPanel because it is cast for the
     * recursive writePanel call. Example: element x with attribute a=1 and nothing nested at
     * indent "" gives "<x a='1'/>" and a newline.
     */
    protected void writeElement (String indent, StringBuilder builder,
         ElementBody elementBody)
    {
        Component [] branchPanels = elementBody.branchPanels;
        Component [] stemPanels = elementBody.stemPanels;
        
        String elementName = elementBody.elementName;
        builder.append (indent);
        builder.append ("<");
        builder.append (elementName);
        
        for (Map.Entry <?, ?> branchEntry : elementBody.attributes.entrySet ())
        {
            String attribName = (String) branchEntry.getKey ();
            String attribValue = (String) branchEntry.getValue ();
            if (attribValue == null)
                continue;
            writeAttribute (indent, builder, attribName, attribValue);
        }
        
        // Either array still non-null means its panels were not folded into an attribute and must
        // be written as children.
        if ((branchPanels != null) || (stemPanels != null))
        {
            builder.append (">\n");
            
            String nestedIndent = indent + "  ";
            
            int branchCount = (branchPanels == null) ? 0 : branchPanels.length;
            for (int branchIndex = 0; branchIndex < branchCount; branchIndex++)
            {
                WConfigPanel nestedPanel =
                     (WConfigPanel) branchPanels [branchIndex];
                writePanel (nestedIndent, builder, nestedPanel);
            }
            
            int stemCount = (stemPanels == null) ? 0 : stemPanels.length;
            for (int stemIndex = 0; stemIndex < stemCount; stemIndex++)
            {
                WConfigPanel nestedPanel =
                     (WConfigPanel) stemPanels [stemIndex];
                writePanel (nestedIndent, builder, nestedPanel);
            }
            
            builder.append (indent);
            builder.append ("</");
            builder.append (elementName);
            builder.append (">\n");
        }
        else
        {
            builder.append ("/>\n");
        }
    }
    
    
    /**
     * Entry point and recursion step: each panel produces one element, and writeElement calls back
     * here for every nested panel.
     */
    public void writePanel (String indent, StringBuilder builder,
         WConfigPanel configPanel)
    {
        ElementBody elementBody = new ElementBody (configPanel);
        getAttributes (configPanel, elementBody);
        
        // Append setup values
        
        StringBuilder setupBuilder = new StringBuilder ();
        // Parameters are encoded in the order getAttributes collected them, which follows the
        // schema's parameter list.
        for (Map.Entry <?, ?> paramEntry : elementBody.parameters.entrySet ())
        {
            String paramName = (String) paramEntry.getKey ();
            String paramValue = (String) paramEntry.getValue ();
            if (paramValue == null)
                continue;
            SetupArgIO.writeParam (setupBuilder, paramName, paramValue);
        }
        // Parameters are collected only when the schema has a setup attribute, so a non-empty
        // result always replaces the placeholder in place; removing the key otherwise keeps an
        // empty setup='' out of the output.
        if (setupBuilder.length () > 0)
            elementBody.attributes.put ("setup", setupBuilder.toString ());
        else
            elementBody.attributes.remove ("setup");
        
        writeElement (indent, builder, elementBody);
    }
    
    
}

// end of class ConfigXMLWriter
