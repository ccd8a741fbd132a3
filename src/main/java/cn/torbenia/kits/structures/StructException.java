/*
 * A checked exception that carries only a message and no cause.
 */
package cn.torbenia.kits.structures;

public class StructException extends Exception
{
	private static final long serialVersionUID = 1L;

	public StructException(String msg)
	{
		super(msg);
	}
}
