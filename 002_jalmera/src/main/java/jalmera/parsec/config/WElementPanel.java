/*
 * Keeps a configuration element's schema-declared setup parameters with their current values, plus
 * free-form string attributes, and shows the outline parameters in a small Swing label. The
 * constructor seeds every parameter with its schema default. `putAttrib` parses the special
 * "setup" attribute through `SetupArgIO` into `putSetupValue`, and `getAttrib("setup")` writes the
 * non-default values back in the same form. `createPanel` builds the schema's panel class by
 * reflection and turns every failure into a `ParsecException`.
 */
package jalmera.parsec.config;

import jalmera.parsec.GenericParsecException;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.ParsecException;
import jalmera.parsec.routes.SetupArgIO;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;

public class WElementPanel extends WConfigPanel
{
	/* Nested setup parameter descriptor
	 */
	public static class SetupParam
	{
		/**
		 * The schema entry fixes the parameter's name, default and whether it appears in the
		 * outline label.
		 */
		ConfigSchema.Param paramSchema;
		/**
		 * Starts as the schema default object and is replaced wholesale by `putSetupValue`; values
		 * read from a "setup" string arrive as Strings.
		 */
		Object currentValue;
		
		public SetupParam (ConfigSchema.Param paramSchema_) {
			paramSchema = paramSchema_;
			currentValue = paramSchema.getDefaultValue();
		}

		public String getName ()				{ return paramSchema.getName(); }
		public ConfigSchema.Param getParamSchema ()		{ return paramSchema; }
	}

	private SetupProvider setupProvider;
	private ConfigSchema.Element elementSchema;
	private Map<String, String> attribMap;
	/**
	 * Stays null when the schema declares no parameters. Insertion order follows the schema, which
	 * fixes the order of both the label text and the "setup" string.
	 */
	private Map<String, SetupParam> setupMap;
	
	private JLabel paramLabel;
	
	static final int SERVICEID_COLUMN_COUNT = 14;

	/* Update setup parameter label (if there is one)
	 */
	private void updateParamLabelText ()
	{
		// Nothing is built until the label exists; `getParameterLabel` calls this on creation, so
		// values set earlier still show up.
		if (paramLabel != null && setupMap != null) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, SetupParam> en : setupMap.entrySet()) {
				SetupParam ele = en.getValue();
				ConfigSchema.Param ps = ele.getParamSchema();
				// Only outline parameters are shown. For example, outline a=1, hidden b and
				// outline c=x give "a:1  c:x".
				if (!ps.isOutline()) continue;

				if (sb.length() != 0) sb.append("  ");
				sb.append(ele.getName());
				sb.append(":");
				sb.append(ele.currentValue);
			}
			paramLabel.setText(sb.toString());
		}
	}

	/* Debug-dump the attributes
	 */
	protected void dumpAttribMap ()
	{
		StringBuilder sb = new StringBuilder ();
		if (attribMap != null) {
			for (Map.Entry<String, String> en : attribMap.entrySet()) {
				if (sb.length() != 0) sb.append(' ');
				sb.append(en.getKey());
				sb.append("='");
				sb.append(en.getValue());
				sb.append('\'');
			}
		}
		System.out.println(sb.toString());
	}

	/* Return the attached parameter label
	 */
	protected JLabel getParameterLabel ()
	{
		// The label is created lazily on first request and reused after that.
		if (paramLabel == null) {
			paramLabel = createParameterLabel();
			paramLabel.setOpaque(false);
			updateParamLabelText();
		}
		return paramLabel;
	}

	/* Add a (pop-up) menu item for each child element type
	 */
	protected void addPopupItemsNew (WMenuButton mb)
	{
		// A null entry in the child schema array becomes a menu separator; concealed or designated
		// child types get no "New" item.
		ConfigSchema.Element[] ce = elementSchema.getChildSchemas();
		if (ce != null) {
			for (ConfigSchema.Element ele : ce) {
				if (ele == null)		mb.addSeparator();
				else if (!ele.isConcealed() && !ele.isDesignated())
					mb.addCreateItem("New " + ele.toString(), this, ele);
			}
		}
	}

	/* Constructor.
	 */
	public WElementPanel (SetupProvider setupProvider_, ConfigSchema.Element eleSchem)
	{
		// Both arguments are required, and a null one fails fast before any field is set.
		if (setupProvider_ == null)	throw new IllegalArgumentException("Invalid setup provider parameter");
		this.setupProvider = setupProvider_;

		if (eleSchem == null)		throw new IllegalArgumentException("Invalid schema item parameter");
		elementSchema = eleSchem;
		
		ConfigSchema.Param[] setupParams = eleSchem.getParams();
		if (setupParams != null) {
			for (ConfigSchema.Param ps : setupParams) {
				// The map is created on the first parameter, so a null or empty parameter array
				// leaves `setupMap` null. A duplicate name replaces the earlier value but keeps
				// the earlier position.
				if (setupMap == null)
					setupMap = new LinkedHashMap<String, SetupParam>();
				setupMap.put(ps.getName(), new SetupParam(ps));
			}
		}
	}
	
	public SetupProvider getSetupProvider ()		{ return setupProvider; }
	public ConfigSchema.Element getElementSchema ()		{ return elementSchema; }


	/* Setup parameter interface; strictly named parameters only!
	 */
	public void putSetupValue (String idSetup, Object value)
	{
		SetupParam pinfo = null;
		if (setupMap != null)
			pinfo = setupMap.get(idSetup);
		// Unknown names throw, including every name when the schema has no parameters.
		if (pinfo == null) throw new IllegalArgumentException("Invalid setup parameter name: " + idSetup);

		pinfo.currentValue = value;
		// The label is rebuilt only when the changed parameter is actually shown in it.
		if (pinfo.getParamSchema().isOutline())
			updateParamLabelText();
	}

	public Object getSetupValue (String idSetup)
	{
		SetupParam pinfo = null;
		if (setupMap != null)
			pinfo = setupMap.get(idSetup);
		if (pinfo == null) throw new IllegalArgumentException("Invalid setup parameter name: " + idSetup);

		return pinfo.currentValue;
	}


	public void putAttrib (String id, String value) throws ParsecException
	{
		// "setup" is never stored as a plain attribute. Each name/value pair parsed from it goes
		// through `putSetupValue`, so an unknown name throws `IllegalArgumentException` part-way
		// through.
		if (id.equals("setup")) {
			// process <setup> like parser does
			SetupArgIO.readArg(value, new SetupArgIO() {
				public void processParam (String idSetup, String svalue) { putSetupValue(idSetup, svalue); }
			});
		}
		else {
			if (attribMap == null)
				attribMap = new HashMap<String, String> ();
			attribMap.put(id, value);
		}
	}

	public String getAttrib (String id)
	{
		if (id.equals("setup")) {
			// Null means no "setup" attribute at all. A non-empty map whose values are all
			// defaults yields an empty string instead.
			if (setupMap == null || setupMap.size() == 0) return null;

			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, SetupParam> en : setupMap.entrySet()) {
				SetupParam pinfo = en.getValue();
				Object defvalue = pinfo.getParamSchema().getDefaultValue();
				// This compares by identity, so a value equal in content to the default but held
				// in a different object is still written; a null default always writes.
				if (defvalue == null || defvalue != pinfo.currentValue) {
					SetupArgIO.writeParam(sb, pinfo.getName(), pinfo.currentValue);
				}
			}
			return sb.toString();
		}

		if (attribMap == null) return null;
		return attribMap.get(id);
	}

	/* Statics
	 */
	static JLabel createParameterLabel ()
	{
		JLabel label = new JLabel();
		label.setOpaque(false);
		Font f = label.getFont();
		// The font is one point smaller than the label's default font size.
		label.setFont(new Font("SansSerif", Font.PLAIN, f.getSize() - 1));
		label.setForeground(new Color(0x30, 0x60, 0x50));
		return label;
	}

	public static JLabel createServiceTypeLabel ()
	{
		JLabel label = new JLabel();
		label.setOpaque(false);
		Font f = label.getFont();
		label.setFont(new Font("SansSerif", Font.ITALIC, f.getSize() - 1));
		label.setForeground(new Color(128, 128, 192));
		return label;
	}

	/* Create panel given Element schema
	 */
	public static WElementPanel createPanel (SetupProvider setup, ConfigSchema.Element schemElement) throws ParsecException
	{
		try {
			// `getConstructor` only finds a public constructor taking exactly (`SetupProvider`,
			// `ConfigSchema.Element`).
			Class panelClass = schemElement.getPanelClass();
			Constructor<?> pctor = panelClass.getConstructor(new Class[] {
				SetupProvider.class, ConfigSchema.Element.class });
			Object panel = pctor.newInstance(new Object [] {
				setup, schemElement
			});
			// An instance of any other type is reported as null rather than as an exception.
			if (!(panel instanceof WElementPanel))	return null;	// should never happen

			return (WElementPanel) panel;
		}
		catch (NoSuchMethodException ex) {
			throw new InternalParsecException("No suitable constructor");
		}
		catch (InvocationTargetException ex) {
			// An exception thrown inside the panel constructor is rebuilt as the same
			// `ParsecException` kind, with its hints and details copied. Any other cause becomes a
			// plain `ParsecException` with the cause's message, and the original cause is always
			// attached.
			ParsecException pex;
			Throwable ecause = ex.getCause();
			if (ecause == null) {
				throw new ParsecException("InvocationTargetException without cause");
			}
			else if (ecause instanceof GenericParsecException) {
				pex = new GenericParsecException(ecause.getMessage());
				pex.setHints(((GenericParsecException) ecause).getHints());
				pex.setDetails(((GenericParsecException) ecause).getDetails());
			}
			else if (ecause instanceof ParsecException) {
				pex = new ParsecException(ecause.getMessage());
				pex.setHints(((ParsecException) ecause).getHints());
				pex.setDetails(((ParsecException) ecause).getDetails());
			}
			else {
				pex = new ParsecException(ecause.getMessage());
			}
			pex.initCause(ex.getCause());
			throw pex;
		}
		catch (Throwable ex) {
			ParsecException pex = new InternalParsecException("Instantiation exception");
			pex.initCause(ex);
			throw (ParsecException) pex;
		}
	}
}
