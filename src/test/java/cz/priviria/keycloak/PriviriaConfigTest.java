/*
 * Checks how PriviriaConfig.from builds a config from the step's settings map and the realm's
 * display name. Missing, blank or unparsable values take defaults, code length and ttl are
 * clamped, and the app name is reduced to short plain ASCII.
 */
package cz.priviria.keycloak;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PriviriaConfigTest {

	@Test
	void missingOrBadValuesTakeTheirDefaults() {
		assertEquals(new PriviriaConfig("", PriviriaConfig.DEFAULT_BASE_URL, "phoneNumber", "Realm", 6, 300),
				PriviriaConfig.from(null, "Realm"));
		// The key " key " is trimmed, a blank baseUrl falls back to the default, and "six" and ""
		// fall back to 6 and 300.
		assertEquals(new PriviriaConfig("key", PriviriaConfig.DEFAULT_BASE_URL, "mobile", "Realm", 6, 300),
				PriviriaConfig.from(Map.of("apiKey", " key ", "baseUrl", " ", "phoneAttribute", "mobile",
						"codeLength", "six", "ttl", ""), "Realm"));
	}

	@Test
	void numbersAreClampedToTheirRange() {
		// Out-of-range values are clamped, not rejected: a code length of 12 becomes 8 and a ttl
		// of 5 becomes 60.
		PriviriaConfig config = PriviriaConfig.from(Map.of("codeLength", "12", "ttl", "5"), "");
		assertEquals(8, config.codeLength());
		assertEquals(60, config.ttlSeconds());
	}

	@Test
	void appNameIsPlainAsciiOfAtMostTwentyCharacters() {
		// Accents are stripped, outer spaces trimmed and the double space collapsed, then the name
		// is cut to 20 characters: "Ceska sporitelna Onl".
		assertEquals("Ceska sporitelna Onl", PriviriaConfig.from(Map.of(), " Česká  spořitelna Online").appName());
		assertEquals("Mine", PriviriaConfig.from(Map.of("appName", "Mine"), "Realm").appName());
	}
}
