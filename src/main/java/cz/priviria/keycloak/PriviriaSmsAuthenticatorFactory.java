/*
 * Registers the login step with Keycloak: its id, console labels, allowed requirement levels and
 * settings, which are taken from PriviriaConfig. Every create() call returns the same
 * authenticator, which works because PriviriaSmsAuthenticator keeps no per-login fields.
 */
package cz.priviria.keycloak;

import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

/**
 * Registers the SMS code step of the login flow in Keycloak.
 */
public final class PriviriaSmsAuthenticatorFactory implements AuthenticatorFactory {

	/**
	 * RealmSettings matches flow executions against this id to find the step's configs. Changing
	 * it detaches the existing flow entries.
	 */
	public static final String PROVIDER_ID = "priviria-sms-authenticator";

	private static final Authenticator INSTANCE = new PriviriaSmsAuthenticator();

	/**
	 * CONDITIONAL is not offered. DISABLED lets admins keep the step in a flow but switched off.
	 */
	private static final AuthenticationExecutionModel.Requirement[] REQUIREMENTS = {
			AuthenticationExecutionModel.Requirement.REQUIRED,
			AuthenticationExecutionModel.Requirement.ALTERNATIVE,
			AuthenticationExecutionModel.Requirement.DISABLED
	};

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public String getDisplayType() {
		return "Priviria SMS code";
	}

	@Override
	public String getHelpText() {
		return "Sends a one-time code by SMS through Priviria to the user's phone number and asks for it.";
	}

	@Override
	public String getReferenceCategory() {
		// Uses the same reference category as Keycloak's OTP step.
		return "otp";
	}

	@Override
	public boolean isConfigurable() {
		// Lets admins attach a config. Without one, the step runs on defaults with an empty API
		// key.
		return true;
	}

	@Override
	public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
		return REQUIREMENTS;
	}

	@Override
	public boolean isUserSetupAllowed() {
		// The phone number is set up by the verify-phone required action.
		return true;
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		return PriviriaConfig.properties();
	}

	@Override
	public Authenticator create(KeycloakSession session) {
		// This is shared across sessions, so the session argument is not used.
		return INSTANCE;
	}

	@Override
	public void init(Config.Scope config) {
	}

	@Override
	public void postInit(KeycloakSessionFactory factory) {
	}

	@Override
	public void close() {
	}
}
