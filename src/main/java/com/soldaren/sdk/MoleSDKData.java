package com.soldaren.sdk;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data that travels between Unity and the SDK: string keys and values, read from and written
 * to a JSON text. An absent key reads as "" (GetData) or 0 (GetInt, GetFloat), and so does a value
 * that is not a number.
 */
public class MoleSDKData
{
	public static class BaseData
	{
		/**
		 * Keeps keys in the order they were first set; setting a key again changes its value, not
		 * its place.
		 */
		private final Map<String, String> values = new LinkedHashMap<String, String>();

		public void SetData(String key, String value)
		{
			values.put(key, value);
		}

		public String GetData(String key)
		{
			String value = values.get(key);
			return value == null ? "" : value;
		}

		public int GetInt(String key)
		{
			try
			{
				// Trimmed, so " 5 " reads 5; "5.0" is no int and reads 0.
				return Integer.parseInt(GetData(key).trim());
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}

		public float GetFloat(String key)
		{
			try
			{
				// "0.99" reads 0.99f; "" or "abc" reads 0.
				return Float.parseFloat(GetData(key).trim());
			}
			catch (NumberFormatException e)
			{
				return 0f;
			}
		}

		/** Adds each key of the JSON object; a text that is not a JSON object is logged and adds nothing. */
		public void StringToData(String json)
		{
			try
			{
				// Keys already held but absent from the JSON stay; keys present in it replace
				// theirs.
				JSONObject object = new JSONObject(json);
				Iterator<String> keys = object.keys();
				while (keys.hasNext())
				{
					String key = keys.next();
					// JSON null is kept as a null value, which GetData reads as ""; other values
					// keep their text, 5 becoming "5".
					values.put(key, object.isNull(key) ? null : object.get(key).toString());
				}
			}
			catch (JSONException | NullPointerException e)
			{
				MoleLog.e("StringToData: not a JSON object: " + json);
			}
		}

		public String DataToString()
		{
			JSONObject object = new JSONObject();
			try
			{
				for (Map.Entry<String, String> entry : values.entrySet())
				{
					// A null value is written as JSON null, so it reads back through StringToData
					// as null again.
					object.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
				}
			}
			catch (JSONException e)
			{
				MoleLog.e("DataToString", e);
			}
			// After a failure, the keys put so far are still returned.
			return object.toString();
		}
	}

	/**
	 * These add nothing to BaseData; they only name the kind of data.
	 */
	public static class PayInfoData extends BaseData
	{
	}

	public static class PayResultData extends BaseData
	{
	}

	public static class RoleInfoData extends BaseData
	{
	}
}
