package cz.priviria.keycloak;

import org.jboss.logging.Logger;
import org.keycloak.common.util.Time;
import org.keycloak.connections.httpclient.HttpClientProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.sessions.AuthenticationSessionModel;

/**
 * One SMS verification, kept in the auth notes of the authentication session. The note names hold
 * the purpose, so the login step and the verify-phone action never share a challenge.
 */
final class SmsChallenge {

	/** What a send or a check came to; the message key is null when there is nothing to show. */
	enum Result {
		SENT(null),
		APPROVED(null),
		WRONG_CODE("priviriaWrongCode"),
		MISSING_CODE("priviriaMissingCode"),
		EXPIRED("priviriaExpired"),
		TOO_MANY_TRIES("priviriaTooManyTries"),
		WAIT("priviriaWait"),
		FAILED("priviriaFailed"),
		LOCKED("priviriaLocked"),
		INVALID_NUMBER("priviriaInvalidNumber");

		private final String messageKey;

		Result(String messageKey) {
			this.messageKey = messageKey;
		}

		String messageKey() {
			return messageKey;
		}
	}

	/** Seconds between two SMS, so a user can't run up texts by clicking resend. */
	static final int RESEND_WAIT = 30;

	private static final Logger LOG = Logger.getLogger(SmsChallenge.class);

	private final KeycloakSession session;
	private final AuthenticationSessionModel authSession;
	private final PriviriaConfig config;
	private final UserModel user;
	private final String prefix;

	SmsChallenge(KeycloakSession session, AuthenticationSessionModel authSession, PriviriaConfig config,
			UserModel user, String purpose) {
		this.session = session;
		this.authSession = authSession;
		this.config = config;
		this.user = user;
		this.prefix = "priviria." + purpose + ".";
	}

	Result send(String number) {
		if (secondsUntilResend() > 0)
			return Result.WAIT;
		try {
			PriviriaClient.Verification verification = client().start(number, config.codeLength(),
					config.ttlSeconds(), session.getContext().resolveLocale(user).getLanguage(), config.appName());
			int now = Time.currentTime();
			note("id", verification.id());
			note("number", number);
			note("sent", String.valueOf(now));
			note("expires", String.valueOf(now + config.ttlSeconds()));
			note("tries", String.valueOf(verification.attemptsLeft()));
			note("testCode", verification.testCode());
			return Result.SENT;
		} catch (PriviriaException e) {
			LOG.warnf("Priviria SMS could not be sent: HTTP %d, %s", e.status(), e.code());
			return Result.FAILED;
		}
	}

	Result check(String code) {
		if (!isOpen())
			return Result.EXPIRED;
		if (code == null || code.isBlank())
			return Result.MISSING_CODE;
		PriviriaClient.Verification verification;
		try {
			verification = client().check(note("id"), code.trim());
		} catch (PriviriaException e) {
			LOG.warnf("Priviria code could not be checked: HTTP %d, %s", e.status(), e.code());
			return Result.FAILED;
		}
		Result result = verification.valid() ? Result.APPROVED
				: "expired".equals(verification.status()) ? Result.EXPIRED
				: verification.attemptsLeft() <= 0 ? Result.TOO_MANY_TRIES
				: Result.WRONG_CODE;
		// Only a wrong code leaves the code open; the number stays so a resend goes to it.
		if (result == Result.WRONG_CODE)
			note("tries", String.valueOf(verification.attemptsLeft()));
		else
			close();
		return result;
	}

	boolean isOpen() {
		return note("id") != null && Time.currentTime() < wholeNote("expires");
	}

	String number() {
		return note("number");
	}

	String testCode() {
		return note("testCode");
	}

	int triesLeft() {
		return wholeNote("tries");
	}

	int secondsUntilResend() {
		return Math.max(0, wholeNote("sent") + RESEND_WAIT - Time.currentTime());
	}

	/** Forgets the whole challenge, number and resend wait included. */
	void reset() {
		close();
		authSession.removeAuthNote(prefix + "number");
		authSession.removeAuthNote(prefix + "sent");
	}

	private void close() {
		for (String name : new String[] { "id", "expires", "tries", "testCode" })
			authSession.removeAuthNote(prefix + name);
	}

	private PriviriaClient client() {
		return new PriviriaClient(session.getProvider(HttpClientProvider.class).getHttpClient(), config.baseUrl(),
				config.apiKey());
	}

	private String note(String name) {
		return authSession.getAuthNote(prefix + name);
	}

	private void note(String name, String value) {
		if (value == null)
			authSession.removeAuthNote(prefix + name);
		else
			authSession.setAuthNote(prefix + name, value);
	}

	/** A whole number kept in a note, 0 when there is none. */
	private int wholeNote(String name) {
		String value = note(name);
		return value == null ? 0 : Integer.parseInt(value);
	}
}
