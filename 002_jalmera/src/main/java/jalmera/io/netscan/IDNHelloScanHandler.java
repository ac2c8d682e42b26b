/*
 * Scan handler that adds nothing to the base NetScanHandler behaviour.
 */
package jalmera.io.netscan;

public class IDNHelloScanHandler extends NetScanHandler
{
}
