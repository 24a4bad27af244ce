/*
 * Turns the state of an SMS challenge into one of two FreeMarker pages: a verify-code page and an
 * enter-phone page. Each builder fills a map that the template reads through the single attribute
 * "priviria". It then lets error() put the message for the challenge result on the same form
 * provider, and only after that renders, so the message shows on the page.
 */
package cz.priviria.keycloak;

import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.keycloak.forms.login.LoginFormsProvider;

/**
 * Builds the FreeMarker login pages for the SMS flows.
 */
final class Pages {

	static final String CODE_TEMPLATE = "priviria-code.ftl";
	static final String PHONE_TEMPLATE = "priviria-phone.ftl";

	/**
	 * Templates read every value through this one key, for example priviria.maskedNumber or
	 * priviria.resendWait.
	 */
	private static final String MODEL = "priviria";

	private Pages() {
	}

	/**
	 * The verify-code page.
	 *
	 * @param setup whether this is the verify-phone required action
	 */
	static Response code(LoginFormsProvider form, SmsChallenge challenge, SmsChallenge.Result problem, boolean setup) {
		Map<String, Object> model = new HashMap<>();
		model.put("open", challenge.isOpen());
		model.put("setup", setup);
		model.put("resendWait", challenge.secondsUntilResend());
		if (challenge.number() != null)
			model.put("maskedNumber", PhoneNumbers.mask(challenge.number()));
		if (challenge.testCode() != null)
			model.put("testCode", challenge.testCode());
		error(form, challenge, problem);
		return form.setAttribute(MODEL, model).createForm(CODE_TEMPLATE);
	}

	/** The enter-phone page. */
	static Response phone(LoginFormsProvider form, SmsChallenge challenge, SmsChallenge.Result problem, String current,
			String typed) {
		Map<String, Object> model = new HashMap<>();
		// An empty string rather than null keeps the key present, so the template can always echo
		// it back.
		model.put("typed", typed == null ? "" : typed);
		if (current != null)
			model.put("currentNumber", PhoneNumbers.mask(current));
		error(form, challenge, problem);
		return form.setAttribute(MODEL, model).createForm(PHONE_TEMPLATE);
	}

	private static void error(LoginFormsProvider form, SmsChallenge challenge, SmsChallenge.Result problem) {
		// No message when there is no result or when the result has no message key.
		if (problem == null || problem.messageKey() == null)
			return;
		switch (problem) {
			// The message takes one parameter: the tries left after a wrong code, or the seconds
			// until a resend is allowed during a wait.
			case WRONG_CODE -> form.setError(problem.messageKey(), challenge.triesLeft());
			case WAIT -> form.setError(problem.messageKey(), challenge.secondsUntilResend());
			default -> form.setError(problem.messageKey());
		}
	}
}
