/*
 * Holds an optional driver ID and a style, read from or written as "driver:style" text.
 */
package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;

public class PluginStyle
{
private String driverID;
private String style;

public PluginStyle(String text) {
    // The -1 limit keeps empty trailing parts. "a:b:c" yields driver "a" and style "b", text
    // without a colon sets only the style, and null leaves both null.
    String tokens[] = (text == null ? null:text.split(":",-1));
    if (tokens != null && tokens.length == 1)
        style = ParsecTools.stripString(tokens[0]);
    else if (tokens != null && tokens.length > 1) {
        driverID = ParsecTools.stripString(tokens[0]);
        style = ParsecTools.stripString(tokens[1]);
        }
    }

public PluginStyle(String driverID, String style) {
    this.driverID = driverID;
    this.style = style;
    }

public String getDriverID() { return driverID; }

public String getStyle() { return style; }

public String toString() {
    return toString(driverID,style);
    }

public static String toString(String driver, String style) {
    // A null style yields null even when a driver is set.
    if (style == null) return null;
    return (driver == null ? style:driver+':'+style);
    }

}
