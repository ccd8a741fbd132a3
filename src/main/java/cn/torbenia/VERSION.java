/*
 * Builds the library identifier VALUE by joining NAME and VERSION with a hyphen.
 */
package cn.torbenia;

public class VERSION
{
	private final static String NAME = "TassHsmBaseLib";
	private final static String VERSION = "1.5.1.25";
	public final static String VALUE = NAME + "-" + VERSION;
}
