/*
 * Holds one typed parameter of a device command: an alias, a value type, a declared length, the
 * value itself and a flag that keeps the value out of toString. selfCheck tests the value against
 * the rule of its type, and getData converts it to the bytes placed in the command, so callers
 * would run selfCheck before getData. The nested ValueType enum maps the one-letter codes A, H, N,
 * B and K to numeric ids and back.
 */
package cn.torbenia.common;

import cn.torbenia.kits.Forms;

public class HsmCommonCmdParam
{
	private String alias; // 参数别名
	private ValueType type; // 参数类型： A H N B K
	/**
	 * Read only by getData for N values, as the width to zero-pad to.
	 */
	private int length; // 参数长度
	private Object value; // 参数值
	private boolean hide; // 是否隐藏参数值，默认不隐藏

	public HsmCommonCmdParam()
	{
	}

	public HsmCommonCmdParam(String alias, ValueType type, int length, Object value, boolean hide)
	{
		this.alias = alias;
		this.type = type;
		this.length = length;
		this.value = value;
		this.hide = hide;
	}

	@Override
	public String toString()
	{
		// When hide is set, both value and hide are left out, so the value does not reach logs
		// through this method.
		return "HsmCommonCmdParam{" + "alias='" + alias + '\'' + ", type=" + type + ", length=" + length + (hide ? "'}'" : ", value=" + value + ", hide=" + hide + '}');
	}

	// 自我检查
	public boolean selfCheck()
	{
		boolean result = true;
		String regex;

		// A null type makes this switch throw NullPointerException, so the type must be set before
		// selfCheck or getData.
		switch (type)
		{
			case VALUE_TYPE_A:
				String tmpData = String.valueOf(value);

				// Accepts only chars from 0 to 127, so an A value must be plain ASCII; an empty
				// string passes.
				for (int i = 0; i < tmpData.length(); i++)
				{
					char c = tmpData.charAt(i);
					if (c > 127)
					{
						result = false;
						break;
					}
				}
				break;

			case VALUE_TYPE_H:

				// Requires at least one hex digit of either case; the regex puts no limit on the
				// length.
				regex = "^[A-Fa-f0-9]+$";
				result = String.valueOf(value).matches(regex);

				break;

			case VALUE_TYPE_N:
				// Requires digits only, at least one, so signs, spaces and decimal points fail.
				String numReg = "^\\d+$";
				result = String.valueOf(value).matches(numReg);

				break;

			case VALUE_TYPE_B:

				// Only a byte[] passes, so a null value fails.
				result = value instanceof byte[];

				break;

			case VALUE_TYPE_K:
				// A K parameter is valid only when its value prints as the single letter K.
				result = "K".equals(String.valueOf(value));
				break;

			default:
				result = false;
		}

		return result;
	}

	// 输出数据
	public byte[] getData()
	{
		byte[] data = null;
		switch (type)
		{
			case VALUE_TYPE_A:
				String tmpData = String.valueOf(value);
				// getBytes without a charset uses the platform default.
				data = tmpData.getBytes();
				break;
			case VALUE_TYPE_H:
				data = Forms.hexStringToByte(String.valueOf(value));
				break;

			case VALUE_TYPE_N:
				tmpData = String.valueOf(value);
				if (tmpData.length() < length)
				{
					// Left-pads with zeros to length digits, e.g. value "42" with length 6 becomes
					// "000042"; the text goes through Integer, so digits beyond int range throw
					// NumberFormatException, and a value already at or above length is sent
					// unchanged.
					tmpData = String.format("%0" + length + "d", Integer.valueOf(tmpData));
				}
				data = tmpData.getBytes();

				break;
			case VALUE_TYPE_B:

				// Any value that is not a byte[] leaves data null.
				if (value instanceof byte[])
				{
					data = (byte[]) value;
				}

				break;

			case VALUE_TYPE_K:

				// Emits the type letter K rather than the value.
				data = type.getName().getBytes();

				break;
		}

		return data;
	}

	//枚举
	public enum ValueType
	{
		/**
		 * The numeric ids 0 to 4 follow declaration order and are what hasValue and getObject(int)
		 * match against.
		 */
		VALUE_TYPE_A("A", 0), VALUE_TYPE_H("H", 1), VALUE_TYPE_N("N", 2), VALUE_TYPE_B("B", 3), VALUE_TYPE_K("K", 4);

		private String name;
		private int value;

		ValueType(String name, int value)
		{
			this.name = name;
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		public String getName()
		{
			return name;
		}

		// 是否存在
		public static boolean hasValue(int value)
		{
			for (ValueType v : ValueType.values())
			{
				if (v.getValue() == value)
				{
					return true;
				}
			}
			return false;
		}

		// 根据Value 获取 ValueType
		public static ValueType getObject(int value)
		{
			for (ValueType v : ValueType.values())
			{
				if (v.getValue() == value)
				{
					return v;
				}
			}
			// Returns null for an id outside 0 to 4.
			return null;
		}

		// 根据name 获取 ValueType
		public static ValueType getObject(String name)
		{
			// A null name throws here; matching is case-insensitive, e.g. "h" finds VALUE_TYPE_H.
			name = name.toUpperCase();
			for (ValueType v : ValueType.values())
			{
				if (v.getName().equals(name))
				{
					return v;
				}
			}
			return null;
		}
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public HsmCommonCmdParam.ValueType getType()
	{
		return type;
	}

	public void setType(HsmCommonCmdParam.ValueType type)
	{
		this.type = type;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public boolean isHide()
	{
		return hide;
	}

	public void setHide(boolean hide)
	{
		this.hide = hide;
	}
}
