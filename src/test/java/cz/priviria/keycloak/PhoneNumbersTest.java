/*
 * Checks that PhoneNumbers.normalize turns typed numbers into a plus sign and digits: a bare
 * nine-digit number is read as +420 and a leading 00 as the international prefix. Too short, too
 * long and null input give an empty result. mask is checked to show only the last three digits, in
 * the two formats the asserts spell out.
 */
package cz.priviria.keycloak;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PhoneNumbersTest {

	@ParameterizedTest
	@CsvSource(delimiter = '|', nullValues = "none", value = {
			"+420 777 123 456   | +420777123456",
			"00420 (777) 123-456 | +420777123456",
			"777.123.456        | +420777123456",
			"+49 151 1234 5678  | +4915112345678",
			"777 12 34          | none",
			"+4201234567890123  | none",
			"none               | none" })
	void normalizes(String raw, String expected) {
		assertEquals(Optional.ofNullable(expected), PhoneNumbers.normalize(raw));
	}

	@Test
	void masksAllButTheTail() {
		assertEquals("+420 *** *** 456", PhoneNumbers.mask("+420777123456"));
		assertEquals("+**********678", PhoneNumbers.mask("+4915112345678"));
	}
}
