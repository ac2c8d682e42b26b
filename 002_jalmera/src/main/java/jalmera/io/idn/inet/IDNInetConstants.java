/*
 * Declares the IDN port number as a shared interface constant.
 */
package jalmera.io.idn.inet;

public interface IDNInetConstants 
{
    public static final int IDN_PORT = 0x1C57;
}
