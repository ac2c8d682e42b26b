/*
 * Merges the service map entries of an IDN server into its service panels. createPanelContext
 * reads each panel's style, service ID and name into a PanelContext. determinePanelMatch scores
 * that context against a ServiceEntry. amendPanel then writes the entry's ID and name back into
 * the matched panel. addConfigPanel creates panels for unmatched entries, and checkGeneric marks
 * panels without a fixed service ID as default.
 */
package jalmera.parsec.config;

import jalmera.io.idn.IDNHelloConstants;
import jalmera.io.idn.IDNServiceMap;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

class IDNServiceMerger extends ScanPanelMerger
{
/**
 * Snapshot of a panel's service type, service ID (0 when unset) and name, as used for scoring.
 */
private static class PanelContext {
    int serviceType;
    int serviceID;
    String serviceName;
    };

public IDNServiceMerger() {
    super(null);
    }

protected void setChecked(WConfigPanel panel, boolean checked, boolean prop) {
    if (panel instanceof WSinkServicePanel)
        ((WSinkServicePanel)panel).setChecked(checked, prop);
    }

/**
 * Only ServiceEntry objects are handled, and false tells the caller the entity was not applied.
 */
protected boolean amendPanel(WConfigPanel cPanel, Object netEntity) throws ParsecException {
    if (!(netEntity instanceof IDNServiceMap.ServiceEntry)) return false;
    IDNServiceMap.ServiceEntry svc = (IDNServiceMap.ServiceEntry)netEntity;
    Object oldID;
    Integer newID;
    // IDs outside 1..255 leave the panel's stored ID untouched, but the name is still updated.
    if (svc.serviceID > 0 && svc.serviceID <= 255) {
        // update ID
        oldID = cPanel.getSetupValue("serviceID");
        newID = svc.serviceID;
        if (!newID.equals(oldID)) {
            // Entries without the default-service flag always impose their ID. A default-service
            // entry only rewrites a panel that already holds an ID: a stored 0 is cleared to null,
            // and any other stored value becomes the new ID. A panel with no ID keeps none.
            if ((svc.flags & IDNHelloConstants.IDNFLG_MAPENTRY_DEFAULT_SERVICE) == 0)
                cPanel.putSetupValue("serviceID", newID);
            else if (oldID != null) {
                if (oldID instanceof Integer && ((Integer)oldID).intValue() == 0)
                    cPanel.putSetupValue("serviceID", null);
                else
                    cPanel.putSetupValue("serviceID", newID);
                }
            }
        }
    // update name
    String oldName = (String)cPanel.getSetupValue("serviceName");
    String newName = svc.serviceName;
    // The name is written only when ParsecTools.compareString reports a difference, so unchanged
    // panels get no redundant put.
    if (!ParsecTools.compareString(newName, oldName))
        cPanel.putSetupValue("serviceName", newName);
    return true;
    }

/**
 * Returns null when the style maps to no service type in 0..255, or when serviceID is neither an
 * Integer nor null or lies outside 0..255. Such panels have no context.
 */
protected Object createPanelContext(WConfigPanel panel) {
    PanelContext ctx = new PanelContext();
    // get service type from panel
    ctx.serviceType = ParsecTools.getServiceTypeInt(panel.getAttrib("style"));
    if (ctx.serviceType < 0 || ctx.serviceType > 255) return null;
    // get service ID from panel
    Object boxed = panel.getSetupValue("serviceID");
    if (boxed instanceof Integer) ctx.serviceID = ((Integer)boxed).intValue();
    else if (boxed == null) ctx.serviceID = 0;
    else return null;
    if (ctx.serviceID < 0 || ctx.serviceID > 255) return null;
    // get service name from panel
    ctx.serviceName = ((String)panel.getSetupValue("serviceName"));
    return ctx;
    }

/**
 * Scores 3 for matching name and ID, 2 for a matching name on a panel with a fixed ID, 1 for a
 * matching ID only, and 0 otherwise. Entries of another type or with an ID outside 1..255 always
 * score 0.
 */
protected int determinePanelMatch(Object aux, Object netEntity) {
    if (!(aux instanceof PanelContext)) return 0;
    PanelContext ctx = (PanelContext)aux;
    if (!(netEntity instanceof IDNServiceMap.ServiceEntry)) return 0;
    IDNServiceMap.ServiceEntry svc = (IDNServiceMap.ServiceEntry)netEntity;
    if (svc.serviceType != ctx.serviceType) return 0;
    if (svc.serviceID <= 0 || svc.serviceID > 255) return 0;
    // work out match score
    int score;
    boolean svcFree = (svc.flags & IDNHelloConstants.IDNFLG_MAPENTRY_DEFAULT_SERVICE) != 0;
    // A panel without a fixed ID (0) counts as ID-equal to an entry flagged as default service.
    // For example, a panel with ID 0 and name "a" scores 3 against a default entry with ID 5 named
    // "a".
    boolean idEquals = (ctx.serviceID == svc.serviceID) || (svcFree && ctx.serviceID == 0);
    // An empty or missing panel name never counts as a name match.
    boolean nameEquals = (ctx.serviceName != null) && !ctx.serviceName.isEmpty() &&
        ctx.serviceName.equals(svc.serviceName);
    if (nameEquals && idEquals) score = 3;
    else if (nameEquals && ctx.serviceID != 0) score = 2;
    else if (idEquals) score = 1;
    else score = 0;
    return score;
    }

/**
 * Returns GENTYPE_DEFAULT when the panel's serviceID is null or 0, and 0 when it is nonzero or not
 * an Integer.
 */
protected int checkGeneric(WConfigPanel panel) {
    // get service ID from panel
    int result = 0;
    Object boxed = panel.getSetupValue("serviceID");
    int serviceID;
    if (boxed instanceof Integer) serviceID = ((Integer)boxed).intValue();
    else if (boxed == null) serviceID = 0;
    else return 0;
    if (serviceID == 0) result = GENTYPE_DEFAULT;
    return result;
    }

protected ConfigSchema.Element findElementSchema(WConfigPanel parentPanel, Object child) {
    if (child instanceof IDNServiceMap.ServiceEntry) {
        int i, n;
        // Returns the first child schema of type ConfigSchema.Service, whatever its style.
        ConfigSchema.Element elem, childSchemas[] = parentPanel.getElementSchema().getChildSchemas();
        n = (childSchemas == null ? 0:childSchemas.length);
        for (i = 0; i < n; ++i) {
            elem = childSchemas[i];
            if (elem instanceof ConfigSchema.Service)
                return (ConfigSchema.Service)elem;
            }
        }
    return null;
    }

/**
 * Creates a service panel only for a type and ID in 0..255. ID 0 additionally requires
 * allowDefaultIDs.
 */
protected WConfigPanel addConfigPanel(WConfigPanel parentPanel, Object childEntity, boolean allowDefaultIDs) throws ParsecException {
    if (!(childEntity instanceof IDNServiceMap.ServiceEntry)) return null;
    IDNServiceMap.ServiceEntry svc = (IDNServiceMap.ServiceEntry)childEntity;
    if (svc.serviceType < 0 || svc.serviceType > 255) return null;
    if (svc.serviceID < 0 || svc.serviceID > 255) return null;
    if (svc.serviceID == 0 && !allowDefaultIDs) return null;
    WConfigPanel cPanel = super.addConfigPanel(parentPanel, childEntity, allowDefaultIDs);
    if (cPanel == null) return cPanel;
    // work out path prefix
    cPanel.putAttrib("style", ParsecTools.getServiceTypeText(svc.serviceType));
    String prName;
    // The panel name comes from the service name. Failing that, and only when default IDs are
    // allowed, it comes from the parent's unitName.
    if (svc.serviceName != null && !svc.serviceName.isEmpty())
        cPanel.putAttrib("name", svc.serviceName);
    else if (allowDefaultIDs) {
        prName = (String)parentPanel.getSetupValue("unitName");
        if (prName != null && !prName.isEmpty())
            cPanel.putAttrib("name", prName);
        }
    // ID 0 is left unset, so createPanelContext later reads the panel as ID 0 and checkGeneric
    // reports it as default.
    if (svc.serviceID != 0)
        cPanel.putSetupValue("serviceID", svc.serviceID);
    return cPanel;
    }
}
