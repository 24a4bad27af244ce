/*
 * Reads the admin settings of one SMS step from their string map into typed values, with defaults
 * for blank entries and clamped numbers. It also describes the same settings to the admin console.
 * from() is the entry point. The app name falls back to a name supplied by the caller (the login
 * step passes the realm display name), and either one is reduced to short ASCII before the record
 * is built.
 */
package cz.priviria.keycloak;

import java.text.Normalizer;
import java.util.List;
import java.util.Map;

import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;

/**
 * The configuration of one instance of the SMS step, as the admin set it in the
 * realm settings.
 */
record PriviriaConfig(
		String apiKey,
		String baseUrl,
		String phoneAttribute,
		String appName,
		int codeLength,
		int ttlSeconds) {

	/**
	 * These are the keys of the stored config map, and properties() registers the same names.
	 * Changing one leaves values already saved under the old name unread.
	 */
	static final String API_KEY = "apiKey";
	static final String BASE_URL = "baseUrl";
	static final String PHONE_ATTRIBUTE = "phoneAttribute";
	static final String APP_NAME = "appName";
	static final String CODE_LENGTH = "codeLength";
	static final String TTL = "ttl";

	static final String DEFAULT_BASE_URL = "https://api.priviria.cz";
	static final String DEFAULT_PHONE_ATTRIBUTE = "phoneNumber";
	static final int DEFAULT_CODE_LENGTH = 6;
	// Validity of a code in seconds.
	static final int DEFAULT_TTL = 300;

	/* Longest name put in front of the SMS text. */
	private static final int APP_NAME_MAX = 20;

	/**
	 * A null map acts as an empty one, so every field takes its default and apiKey becomes "",
	 * which hasApiKey() reports as false.
	 */
	static PriviriaConfig from(Map<String, String> config, String fallbackAppName) {
		Map<String, String> values = config == null ? Map.of() : config;
		// A blank app name counts as unset, so the fallback name is used and goes through the same
		// ASCII reduction.
		String appName = text(values, APP_NAME, "");
		// Code length is clamped to 4..8 and TTL to 60..900. For example, a TTL of "30" gives 60,
		// and "abc" gives the default 300.
		return new PriviriaConfig(
				text(values, API_KEY, ""),
				text(values, BASE_URL, DEFAULT_BASE_URL),
				text(values, PHONE_ATTRIBUTE, DEFAULT_PHONE_ATTRIBUTE),
				asciiName(appName.isEmpty() ? fallbackAppName : appName),
				number(values, CODE_LENGTH, DEFAULT_CODE_LENGTH, 4, 8),
				number(values, TTL, DEFAULT_TTL, 60, 900));
	}

	boolean hasApiKey() {
		return !apiKey.isEmpty();
	}

	/**
	 * Admin-console description of the settings. Code length and TTL are plain text fields here
	 * and are only checked and clamped by number() when read.
	 */
	static List<ProviderConfigProperty> properties() {
		return ProviderConfigurationBuilder.create()
				.property()
				.name(API_KEY)
				.label("Priviria API key")
				.helpText("Key from the Priviria dashboard. With a test key (sr_test_...) no SMS is sent and the code is shown on the login page.")
				.type(ProviderConfigProperty.PASSWORD)
				.secret(true)
				.add()
				.property()
				.name(BASE_URL)
				.label("API base URL")
				.helpText("Leave the default unless Priviria support tells you otherwise.")
				.type(ProviderConfigProperty.STRING_TYPE)
				.defaultValue(DEFAULT_BASE_URL)
				.add()
				.property()
				.name(PHONE_ATTRIBUTE)
				.label("Phone number attribute")
				.helpText("User attribute that holds the phone number in international format (+420777123456).")
				.type(ProviderConfigProperty.STRING_TYPE)
				.defaultValue(DEFAULT_PHONE_ATTRIBUTE)
				.add()
				.property()
				.name(APP_NAME)
				.label("Name in the SMS")
				.helpText("Put in front of the SMS text, at most 20 characters without diacritics. Empty: the display name of the realm.")
				.type(ProviderConfigProperty.STRING_TYPE)
				.add()
				.property()
				.name(CODE_LENGTH)
				.label("Code length")
				.helpText("Digits of the code, 4 to 8.")
				.type(ProviderConfigProperty.STRING_TYPE)
				.defaultValue(String.valueOf(DEFAULT_CODE_LENGTH))
				.add()
				.property()
				.name(TTL)
				.label("Code validity (seconds)")
				.helpText("How long a code can be used, 60 to 900 seconds.")
				.type(ProviderConfigProperty.STRING_TYPE)
				.defaultValue(String.valueOf(DEFAULT_TTL))
				.add()
				.build();
	}

	/**
	 * Strips diacritics, keeps only the printable ASCII characters of the name
	 * and cuts it to {@value #APP_NAME_MAX} characters.
	 */
	static String asciiName(String name) {
		if (name == null)
			return "";
		// NFD splits a letter such as 'č' into 'c' plus a combining mark, and the next filter
		// drops the mark with every other character outside space..tilde. Runs of spaces then fold
		// to one, so "Město  Brno" becomes "Mesto Brno".
		String ascii = Normalizer.normalize(name, Normalizer.Form.NFD)
				.replaceAll("[^\\x20-\\x7E]", "")
				.replaceAll("\\s+", " ")
				.trim();
		// The cut happens after the folding, so the 20 counts the characters actually sent. The
		// second trim matters when the 20th character is a space, which leaves 19.
		return ascii.length() > APP_NAME_MAX ? ascii.substring(0, APP_NAME_MAX).trim() : ascii;
	}

	private static String text(Map<String, String> values, String key, String fallback) {
		String value = values.get(key);
		// Whitespace-only values count as missing, and kept values are trimmed.
		return value == null || value.isBlank() ? fallback : value.trim();
	}

	private static int number(Map<String, String> values, String key, int fallback, int min, int max) {
		try {
			// Out-of-range values are clamped, not rejected; only unparsable text falls back. For
			// example, a code length of "12" gives 8.
			return Math.max(min, Math.min(max, Integer.parseInt(text(values, key, String.valueOf(fallback)))));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** Leaves out the API key. */
	@Override
	public String toString() {
		// Only the base URL and the attribute name are printed.
		return "PriviriaConfig[baseUrl=" + baseUrl + ", phoneAttribute=" + phoneAttribute + "]";
	}
}
