package com.weldero.mobile.android;

public class StringUtil
{
	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.isEmpty();
	}

	/**
	 * Also true for the text "null", which org.json's optString gives for a JSON null.
	 */
	public static boolean isNullEmptyOrNullValue(String value)
	{
		return isNullOrEmpty(value) || value.equals("null");
	}
}
