package cn.torbenia.kits.string;

public class Strings
{
	/**
	 * True for null or empty text.
	 */
	public static boolean isNull(CharSequence s)
	{
		return s == null || s.length() == 0;
	}
}
