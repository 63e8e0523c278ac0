/*
 * Translates UI strings using INI asset files named "i18n/lang.<language>", reading the "main"
 * section. init must run before lookups are useful: it always loads the English map, and for a
 * non-English device language it also loads an active map. translate checks the active map, then
 * the English map, then returns the caller's default. The maps are static and shared by the whole
 * process.
 */
package com.vtiger.apps.gvtigerpro.common;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TR {
	private static final String DEFAULT_INI_SECTION = "main";

	private static String activeLocale;
	private static Map<String, String> defaultLocaleMap = new HashMap<String, String>();
	private static Map<String, String> activeLocaleMap = new HashMap<String, String>();

	public static String translate(String key) {
		// The key itself is the fallback, so an untranslated "Login" shows as "Login".
		return translate(key, key);
	}

	public static String translate(String key, String defaultValue) {
		return (!activeLocaleMap.containsKey(key) ? (!defaultLocaleMap.containsKey(key) ? defaultValue : defaultLocaleMap
				.get(key)) : activeLocaleMap.get(key));
	}

	private static InputStream getLanguageFileInputStream(Context context, String locale) throws IOException {
		InputStream stream = null;
		try {
			// A missing language file yields null instead of an exception; other IO errors reach
			// the caller.
			stream = context.getAssets().open("i18n/lang." + locale);
		} catch (FileNotFoundException fnfe) {
		}
		return stream;
	}

	public static void init(Context context) {
		// Always init default locale
		defaultLocaleMap.clear();
		defaultLocaleMap = null;
		try {
			defaultLocaleMap = IO.readIni(getLanguageFileInputStream(context, "en"),
					DEFAULT_INI_SECTION);
			Log.msg("TR.init", "Initialized DEFAULT_LOCALE:en");
		} catch (Exception ex) {
			// Any load failure leaves an empty map, so lookups fall through to the English map or
			// to the default.
			defaultLocaleMap = new HashMap<String, String>();
			Log.err("TR.init", "Failed to initialize DEFAULT_LOCALE:en", ex);
		}
		// Only the language part of the locale is used, e.g. "de" for a German device.
		String deviceLocale = context.getResources().getConfiguration().locale.getLanguage();
		activeLocaleMap.clear();
		// On an English device the active map stays empty after clear(), so the English map
		// answers every lookup.
		if (!deviceLocale.equals("en")) {
			activeLocaleMap = null;
			try {
				activeLocaleMap = IO.readIni(getLanguageFileInputStream(context, deviceLocale), DEFAULT_INI_SECTION);
				Log.msg("TR.init", "Initialized locale:" + deviceLocale);
			} catch (Exception ex) {
				activeLocaleMap = new HashMap<String, String>();
				Log.err("TR.init", "Failed to initialize locale:" + deviceLocale, ex);
			}
		}
	}
}
