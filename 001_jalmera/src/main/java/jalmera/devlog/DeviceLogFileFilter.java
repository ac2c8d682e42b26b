package jalmera.devlog;

import jalmera.parsec.RefinedFileFilter;

/**
 * Directories and saved device logs (*.log).
 */
public class DeviceLogFileFilter extends RefinedFileFilter
{
	public DeviceLogFileFilter()
	{
		super("Device Log", ".log");
	}
}
