/*
 * Saves the chosen contents language as a code in a private SharedPreferences file and reads it
 * back as a VPLanguage. Reading falls back twice: a missing or unknown stored code gives way to
 * the device locale's language, and if that matches no entry either, DEFAULT is returned, so
 * getContentsLanguage never returns null.
 */
package com.selsaria.viewerplus.application.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class VPUserPreference
{
	private static final String PREFS_LANGUAGE = "vpLanguage";
	private static final String PREFS_KEY_LANGUAGE_CODE = "vpLanguageCode";
	
	public static boolean saveContentsLanguage(Context context, VPLanguage vpLanguage)
	{
		// A null language writes nothing and returns false; otherwise the result is the return
		// value of commit.
		boolean result = false;
		if (vpLanguage != null)
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFS_LANGUAGE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(PREFS_KEY_LANGUAGE_CODE, vpLanguage.getCode());
			result = edit.commit();
		}
		
		return result;
	}
	
	public static VPLanguage getContentsLanguage(Context context)
	{
		VPLanguage vpLanguage = null;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_LANGUAGE, Context.MODE_PRIVATE);

		String code = prefs.getString(PREFS_KEY_LANGUAGE_CODE, null);
		if (code != null)
		{
			vpLanguage = VPLanguage.valueFromCode(code);
		}
		// Example: a stored code "xx" matches nothing, so a device language "de" yields GERMAN,
		// while "ja" falls through to DEFAULT.
		if (vpLanguage == null)
		{
			vpLanguage = VPLanguage.valueFromCode(Locale.getDefault().getLanguage());
		}
		
		return vpLanguage == null ? VPLanguage.DEFAULT : vpLanguage;
	}
	
	public enum VPLanguage
	{
		DEFAULT("default", "Default"),
		ITALIAN("it", "Italiano"),
		ENGLISH("en", "English"),
		FRENCH("fr", "Français"),
		SPANISH("es", "Español"),
		GERMAN("de", "Deutsch"),
		PORTUGUESE("pt", "Português"),
		RUSSIAN("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439"),
		TURKISH("tr", "Türkçe"),
		CHINESE("zh", "中文");
		
		private final String mCode;
		private final String mDescription;
		private VPLanguage(String code, String description)
		{
			mCode = code;
			mDescription = description;
		}
		public String getCode()
		{
			return mCode;
		}
		public String getDescription()
		{
			return mDescription;
		}
		/**
		 * A linear, case-sensitive scan of the codes; it returns null when nothing matches,
		 * including for a null code.
		 */
		public static VPLanguage valueFromCode(String code)
		{
			for (VPLanguage val : VPLanguage.values())
			{
				if (val.mCode.equals(code))
				{
					return val;
				}
			}
			return null;
		}
		/**
		 * Returns the display name rather than the constant name, so a list of these values shows
		 * the descriptions.
		 */
		@Override
		public String toString()
		{
			return mDescription;
		}
	}
}
