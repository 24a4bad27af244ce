/*
 * Checks, without a server, how PriviriaClient.parse turns a status and body into a Verification
 * or a PriviriaException carrying an error code. It also checks that check refuses a verification
 * id that could change the request path.
 */
package cz.priviria.keycloak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

class PriviriaClientTest {

	@Test
	void readsAnAnswer() throws PriviriaException {
		// The string "true" is expected to read as not valid, so only a JSON boolean counts. A
		// missing test_code is expected to give null.
		assertEquals(new PriviriaClient.Verification("v-1", "pending", 2, false, null),
				PriviriaClient.parse(200, "{\"id\":\"v-1\",\"status\":\"pending\",\"attempts_left\":2,\"valid\":\"true\"}"));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"400 | {\"error\":{\"code\":\"invalid_number\",\"message\":\"Bad\"}} | invalid_number",
			"502 | <html>Bad gateway</html>                                  | http_502",
			"200 | {\"id\":\"../x\",\"status\":\"pending\"}                  | invalid_response",
			"200 | {\"id\":\"v1\"}                                            | invalid_response",
			"200 | ''                                                        | invalid_response" })
	void mapsFailures(int status, String body, String code) {
		assertEquals(code, assertThrows(PriviriaException.class, () -> PriviriaClient.parse(status, body)).code());
	}

	@Test
	void malformedIdNeverReachesThePath() {
		// The id is expected to be refused before any request is made, which is why a null HTTP
		// client and an unused port are enough here.
		PriviriaClient client = new PriviriaClient(null, "http://127.0.0.1:1", "key");
		assertEquals("invalid_response",
				assertThrows(PriviriaException.class, () -> client.check("../admin", "1")).code());
	}
}
