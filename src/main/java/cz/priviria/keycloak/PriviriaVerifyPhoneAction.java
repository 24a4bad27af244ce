package cz.priviria.keycloak;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.Optional;

import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.RequiredActionProvider;

/**
 * The "verify phone" required action: a user without a usable number types one, proves it with
 * the code Priviria texts to it, and the number is stored on the user.
 */
final class PriviriaVerifyPhoneAction implements RequiredActionProvider {

	@Override
	public void evaluateTriggers(RequiredActionContext context) {
		// The SMS step adds this action itself, for users it finds without a number.
	}

	@Override
	public void requiredActionChallenge(RequiredActionContext context) {
		PriviriaConfig config = config(context);
		context.challenge(Pages.phone(context.form(), challenge(context, config), null, current(context, config), null));
	}

	@Override
	public void processAction(RequiredActionContext context) {
		PriviriaConfig config = config(context);
		SmsChallenge challenge = challenge(context, config);
		MultivaluedMap<String, String> form = context.getHttpRequest().getDecodedFormParameters();
		if (form.containsKey("change")) {
			challenge.reset();
			context.challenge(Pages.phone(context.form(), challenge, null, current(context, config), null));
			return;
		}
		if (form.containsKey("phone")) {
			String typed = form.getFirst("phone");
			Optional<String> number = PhoneNumbers.normalize(typed);
			SmsChallenge.Result sent = number.isEmpty() ? SmsChallenge.Result.INVALID_NUMBER : challenge.send(number.get());
			context.challenge(sent == SmsChallenge.Result.SENT
					? Pages.code(context.form(), challenge, sent, true)
					: Pages.phone(context.form(), challenge, sent, current(context, config), typed));
			return;
		}
		SmsChallenge.Result result = form.containsKey("resend")
				? challenge.send(challenge.number())
				: challenge.check(form.getFirst("code"));
		if (result != SmsChallenge.Result.APPROVED) {
			context.challenge(Pages.code(context.form(), challenge, result, true));
			return;
		}
		// The number the code went to, not whatever the form holds now.
		context.getUser().setSingleAttribute(config.phoneAttribute(), challenge.number());
		context.success();
	}

	@Override
	public void close() {
	}

	private static String current(RequiredActionContext context, PriviriaConfig config) {
		return PriviriaSmsAuthenticator.number(context.getUser(), config.phoneAttribute()).orElse(null);
	}

	private static PriviriaConfig config(RequiredActionContext context) {
		return PriviriaConfig.from(RealmSettings.smsStepConfig(context.getRealm()).orElse(null),
				RealmSettings.displayName(context.getRealm()));
	}

	private static SmsChallenge challenge(RequiredActionContext context, PriviriaConfig config) {
		return new SmsChallenge(context.getSession(), context.getAuthenticationSession(), config,
				context.getUser(), "verify-phone");
	}
}
