/*
 * Login step that texts a one-time code through an SmsChallenge and asks the user for it.
 * authenticate() sends a code to the number read from the configured user attribute, unless an
 * open challenge already targets that number, and renders the code page. action() handles the
 * submitted form, either resending or checking the code, and maps the result to success, a counted
 * failure or a repeat of the page. Both methods rebuild config and challenge from the flow context
 * on every request, and the class keeps no fields, so one shared instance serves every login.
 */
package cz.priviria.keycloak;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;
import java.util.Optional;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.RequiredActionFactory;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.authentication.authenticators.util.AuthenticatorUtils;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * Step of the login flow: the user is already known, now ask for the code
 * that Priviria texted to them.
 */
final class PriviriaSmsAuthenticator implements Authenticator {

	private static final Logger LOG = Logger.getLogger(PriviriaSmsAuthenticator.class);

	@Override
	public void authenticate(AuthenticationFlowContext context) {
		PriviriaConfig config = config(context);
		Optional<String> number = number(context.getUser(), config.phoneAttribute());
		if (number.isEmpty()) {
			// `configuredFor()` should have kept the step out of this login;
			// fail closed.
			LOG.warnf("Priviria SMS code: user %s has no usable number in attribute '%s'",
					context.getUser().getId(), config.phoneAttribute());
			context.failure(AuthenticationFlowError.CREDENTIAL_SETUP_REQUIRED);
			return;
		}
		SmsChallenge challenge = challenge(context, config);
		// Reloading the page must not text again: an open challenge for the same number is shown
		// as SENT instead of sending a new code.
		boolean alreadySent = challenge.isOpen() && number.get().equals(challenge.number());
		SmsChallenge.Result result = alreadySent ? SmsChallenge.Result.SENT : challenge.send(number.get());
		context.challenge(Pages.code(context.form(), challenge, result, false));
	}

	@Override
	public void action(AuthenticationFlowContext context) {
		PriviriaConfig config = config(context);
		Optional<String> number = number(context.getUser(), config.phoneAttribute());
		SmsChallenge challenge = challenge(context, config);
		if (number.isEmpty() || (challenge.number() != null && !number.get().equals(challenge.number()))) {
			// The number disappeared or changed while the challenge was waiting:
			// a code must not count for a number it wasn't sent to.
			challenge.reset();
			context.failure(AuthenticationFlowError.INVALID_CREDENTIALS);
			return;
		}
		// This check comes before the form is read, so a user locked by brute-force protection can
		// neither resend nor try codes. The page shows the LOCKED message.
		String locked = AuthenticatorUtils.getDisabledByBruteForceEventError(context, context.getUser());
		if (locked != null) {
			context.getEvent().user(context.getUser()).error(locked);
			context.forceChallenge(Pages.code(context.form(), challenge, SmsChallenge.Result.LOCKED, false));
			return;
		}
		MultivaluedMap<String, String> form = context.getHttpRequest().getDecodedFormParameters();
		// Any form carrying a "resend" field sends a new code, whatever the code field holds.
		// Otherwise the code field, possibly null, is checked.
		SmsChallenge.Result result = form.containsKey("resend")
				? challenge.send(number.get())
				: challenge.check(form.getFirst("code"));
		switch (result) {
			case APPROVED -> context.success();
			// Wrong codes and exhausted tries are reported as failed logins with the page shown
			// again. Other results, such as a resend wait, only show the page again.
			case WRONG_CODE, TOO_MANY_TRIES ->
				context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS,
						Pages.code(context.form(), challenge, result, false));
			default -> context.challenge(Pages.code(context.form(), challenge, result, false));
		}
	}

	@Override
	public boolean requiresUser() {
		return true;
	}

	@Override
	public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
		// There is no step config here, so the step counts as set up when any phone attribute used
		// by any SMS step in the realm holds a readable number.
		return RealmSettings.phoneAttributes(realm).stream().anyMatch(name -> number(user, name).isPresent());
	}

	@Override
	public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
		// Users without a number are sent to the verify-phone required action to add one.
		user.addRequiredAction(PriviriaVerifyPhoneActionFactory.PROVIDER_ID);
	}

	@Override
	public List<RequiredActionFactory> getRequiredActions(KeycloakSession session) {
		return List.of((RequiredActionFactory) session.getKeycloakSessionFactory()
				.getProviderFactory(RequiredActionProvider.class, PriviriaVerifyPhoneActionFactory.PROVIDER_ID));
	}

	@Override
	public void close() {
	}

	/**
	 * Stored values go through the same normalisation as typed ones, so "00420 777 123 456" and
	 * "+420777123456" compare equal.
	 */
	static Optional<String> number(UserModel user, String attribute) {
		return PhoneNumbers.normalize(user.getFirstAttribute(attribute));
	}

	private static PriviriaConfig config(AuthenticationFlowContext context) {
		AuthenticatorConfigModel model = context.getAuthenticatorConfig();
		// With no config attached, every setting takes its default, and the app name comes from
		// the realm display name or, failing that, the realm name.
		return PriviriaConfig.from(model == null ? null : model.getConfig(),
				RealmSettings.displayName(context.getRealm()));
	}

	private static SmsChallenge challenge(AuthenticationFlowContext context, PriviriaConfig config) {
		return new SmsChallenge(context.getSession(), context.getAuthenticationSession(), config,
				context.getUser(), "login");
	}
}
