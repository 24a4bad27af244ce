/*
 * Tests SmsChallenge on its own with the purpose "login", against the Fixture's notes and server.
 * The tests move Keycloak's clock with Time.setOffset to get past the resend wait and the code's
 * lifetime.
 */
package cz.priviria.keycloak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.keycloak.common.util.Time;

class SmsChallengeTest {

	private final Fixture fixture = new Fixture();
	private final SmsChallenge challenge = fixture.challenge("login");

	SmsChallengeTest() throws Exception {
	}

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void resendWaitsAfterEachSend() {
		fixture.answerStarted();
		assertEquals(SmsChallenge.Result.SENT, challenge.send("+420777123456"));
		// The second send falls inside the 30-second wait, so it returns WAIT without reaching the
		// server.
		assertEquals(SmsChallenge.Result.WAIT, challenge.send("+420777123456"));
		// With the clock shifted by 30 seconds, sent + 30 - now comes to 0, so a send is allowed
		// again.
		Time.setOffset(SmsChallenge.RESEND_WAIT);
		assertEquals(0, challenge.secondsUntilResend());
		fixture.answer(401, "{\"error\":{\"code\":\"unauthorized\",\"message\":\"No key\"}}");
		// After the wait the send reaches the server; the 401 maps to FAILED, which makes two
		// requests in total.
		assertEquals(SmsChallenge.Result.FAILED, challenge.send("+420777123456"));
		assertEquals(2, fixture.requests.size());
	}

	@Test
	void noCodeIsOpenBeforeASendOrPastItsValidity() {
		// With no id note yet, the challenge is not open and EXPIRED comes back without a request.
		assertEquals(SmsChallenge.Result.EXPIRED, challenge.check("123456"));
		fixture.answerStarted();
		challenge.send("+420777123456");
		// The clock now equals the expires note, and isOpen needs now < expires, so the code
		// counts as expired without asking the server.
		Time.setOffset(PriviriaConfig.DEFAULT_TTL);
		assertEquals(SmsChallenge.Result.EXPIRED, challenge.check("123456"));
		assertEquals(1, fixture.requests.size());
	}

	@Test
	void blankCodeSpendsNoTry() {
		fixture.answerStarted();
		challenge.send("+420777123456");
		// A blank code is refused locally, so the 3 tries from the start answer stay untouched.
		assertEquals(SmsChallenge.Result.MISSING_CODE, challenge.check(" "));
		assertEquals(1, fixture.requests.size());
		assertEquals(3, challenge.triesLeft());
	}

	@Test
	void expiredOrSpentCodesCloseButKeepTheNumber() {
		fixture.answerStarted();
		challenge.send("+420777123456");
		fixture.answer(200, "{\"id\":\"v1\",\"status\":\"expired\",\"attempts_left\":3}");
		// A server-reported expiry closes the challenge, removing id, expires, tries and testCode,
		// but keeps the number so that a resend can use it.
		assertEquals(SmsChallenge.Result.EXPIRED, challenge.check("123456"));
		assertFalse(challenge.isOpen());
		assertNull(challenge.testCode());
		assertEquals("+420777123456", challenge.number());

		// The sent note survives the close, so without this shift the send below would return
		// WAIT.
		Time.setOffset(SmsChallenge.RESEND_WAIT);
		fixture.answerStarted();
		challenge.send("+420777123456");
		fixture.answer(200, "{\"id\":\"v1\",\"status\":\"failed\",\"valid\":false,\"attempts_left\":0}");
		// An answer that is not valid and has 0 attempts left gives TOO_MANY_TRIES and closes the
		// challenge as well.
		assertEquals(SmsChallenge.Result.TOO_MANY_TRIES, challenge.check("000000"));
		assertFalse(challenge.isOpen());
	}

	@Test
	void failedCheckLeavesTheCodeOpen() {
		fixture.answerStarted();
		challenge.send("+420777123456");
		fixture.answer(502, "Bad gateway");
		// A failed call leaves every note as it was, so the same code can be tried again.
		assertEquals(SmsChallenge.Result.FAILED, challenge.check("123456"));
		assertTrue(challenge.isOpen());
	}

	@Test
	void purposesDoNotShareAChallenge() {
		fixture.answerStarted();
		challenge.send("+420777123456");
		// The "setup" purpose uses a different note prefix, so it sees nothing of the login
		// challenge. reset then removes every login note, the number and sent included.
		SmsChallenge other = fixture.challenge("setup");
		assertFalse(other.isOpen());
		assertNull(other.number());
		challenge.reset();
		assertTrue(fixture.notes.isEmpty());
	}
}
