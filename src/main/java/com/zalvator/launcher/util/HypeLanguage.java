/*
 * Stores the chosen interface language in shared preferences as one of three tags and uses it to
 * pick localized text, either from inline strings or from resources loaded under that locale.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class HypeLanguage
{
	public static final String PORTUGUESE = "pt-BR", SPANISH = "es", ENGLISH = "en";
	private static final String PREFS = "hype_config";
	private static final String KEY = "UI_LANGUAGE";

	private HypeLanguage()
	{
	}

	public static String normalize(String value)
	{
		// Any value starting with "es" or "en" in any case maps to that language; everything else,
		// including null, becomes pt-BR, e.g. "EN_us" gives en.
		if (value != null && value.toLowerCase(Locale.ROOT).startsWith("es"))
			return SPANISH;
		if (value != null && value.toLowerCase(Locale.ROOT).startsWith("en"))
			return ENGLISH;
		return PORTUGUESE;
	}

	public static String get(Context context)
	{
		return normalize(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, PORTUGUESE));
	}

	public static boolean set(Context context, String language)
	{
		String normalized = normalize(language);
		// Skips the write and returns true when the stored value already matches; otherwise
		// returns commit's result.
		return normalized.equals(get(context)) || context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, normalized).commit();
	}

	public static String apiTag(Context context)
	{
		String language = get(context);
		// The API gets "pt" rather than "pt-BR"; other tags pass through.
		return language.equals(PORTUGUESE) ? "pt" : language;
	}

	public static void apply(Context context)
	{
		Locale locale = Locale.forLanguageTag(get(context));
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
	}

	public static String text(Context context, String portuguese, String spanish, String english)
	{
		String language = get(context);
		if (language.equals(SPANISH))
			return spanish;
		if (language.equals(ENGLISH))
			return english;
		return portuguese;
	}

	public static String resource(Context context, int id, Object... args)
	{
		// Uses a configuration context so only this lookup is localized, unlike apply, which
		// changes the context's own resources.
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(Locale.forLanguageTag(get(context)));
		return context.createConfigurationContext(configuration).getString(id, args);
	}

}
