package cz.priviria.keycloak;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Number handling: typed numbers are stored in one canonical form, so sending
 * and comparing never depends on how the user wrote the number down.
 */
final class PhoneNumbers {

	private static final Pattern SEPARATORS = Pattern.compile("[\\s().\\-/]");
	/**
	 * A plus sign, a first digit of 1-9, then 7 to 14 more digits, so 8 to 15 digits in all.
	 */
	private static final Pattern E164 = Pattern.compile("\\+[1-9][0-9]{7,14}");
	private static final Pattern NATIONAL_CZ = Pattern.compile("[1-9][0-9]{8}");
	private static final String CZ_PREFIX = "+420";

	private PhoneNumbers() {
	}

	/**
	 * @param raw what the user typed or what is stored on the user profile
	 * @return the number in international E.164 format ({@code +420777123456}),
	 *         or empty if it can't be read as one. Spaces, dots, dashes,
	 *         slashes and parentheses are ignored, {@code 00420...} and a bare
	 *         nine-digit Czech number are accepted.
	 */
	static Optional<String> normalize(String raw) {
		if (raw == null)
			return Optional.empty();
		String number = SEPARATORS.matcher(raw.trim()).replaceAll("");
		// For example "00420 777 123 456" becomes "+420777123456". Any "00" number still has to
		// pass the E.164 check below.
		if (number.startsWith("00"))
			number = "+" + number.substring(2);
		else if (NATIONAL_CZ.matcher(number).matches())
			number = CZ_PREFIX + number;
		return E164.matcher(number).matches() ? Optional.of(number) : Optional.empty();
	}

	/** Keeps the tail visible so the user recognises where the SMS went. */
	static String mask(String number) {
		// Expects a normalized number, so at least 4 characters. For example "+420777123456" gives
		// "+420 *** *** 456", and "+4915112345678" gives "+" followed by ten stars and "678".
		String last = number.substring(number.length() - 3);
		if (number.startsWith(CZ_PREFIX) && number.length() == CZ_PREFIX.length() + 9)
			return CZ_PREFIX + " *** *** " + last;
		return '+' + "*".repeat(number.length() - 4) + last;
	}
}
