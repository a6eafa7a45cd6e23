/*
 * Wraps a value or supplier so its string form is built only when toString is called, so it costs
 * nothing where the string is never used.
 */
package com.beldetia.util;

import java.util.function.Supplier;

public class OnDemandToString
{
	/**
	 * Called anew on each toString; nothing is cached, so a changing supplier yields different
	 * strings.
	 */
	private final Supplier<String> defferedToString;

	private OnDemandToString(final Supplier<String> defferedToString)
	{
		this.defferedToString = defferedToString;
	}

	@Override
	public String toString()
	{
		return defferedToString.get();
	}

	private static OnDemandToString nullToString()
	{
		return new OnDemandToString(() -> "null");
	}

	/**
	 * A null supplier gives an object printing "null" rather than failing later in toString.
	 */
	public static OnDemandToString ondemand(final Supplier<String> suplier)
	{
		if (suplier == null)
		{
			return nullToString();
		}
		return new OnDemandToString(suplier);
	}

	/**
	 * object.toString() runs at each toString call, so later changes to a mutable object show
	 * through.
	 */
	public static OnDemandToString ondemand(final Object object)
	{
		if (object == null)
		{
			return nullToString();
		}
		else
		{
			return new OnDemandToString(() -> object.toString());
		}
	}

	/**
	 * The primitive overloads match exactly before the Object one and capture the raw value, so no
	 * boxing occurs.
	 */
	public static OnDemandToString ondemand(final byte b)
	{
		return new OnDemandToString(() -> Byte.toString(b));
	}

	public static OnDemandToString ondemand(final short s)
	{
		return new OnDemandToString(() -> Short.toString(s));
	}

	public static OnDemandToString ondemand(final int i)
	{
		return new OnDemandToString(() -> Integer.toString(i));
	}

	public static OnDemandToString ondemand(final long l)
	{
		return new OnDemandToString(() -> Long.toString(l));
	}

	public static OnDemandToString ondemand(final char c)
	{
		return new OnDemandToString(() -> Character.toString(c));
	}

	public static OnDemandToString ondemand(final float f)
	{
		return new OnDemandToString(() -> Float.toString(f));
	}

	public static OnDemandToString ondemand(final double d)
	{
		return new OnDemandToString(() -> Double.toString(d));
	}

	public static OnDemandToString ondemand(final boolean b)
	{
		return new OnDemandToString(() -> Boolean.toString(b));
	}

}
