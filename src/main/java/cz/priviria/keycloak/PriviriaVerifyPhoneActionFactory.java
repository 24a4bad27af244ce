package cz.priviria.keycloak;

import org.keycloak.Config;
import org.keycloak.authentication.RequiredActionFactory;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Registers the "verify phone" required action in Keycloak.
 */
public final class PriviriaVerifyPhoneActionFactory implements RequiredActionFactory {

	/** The SMS step adds and looks up the required action by this id. */
	public static final String PROVIDER_ID = "priviria-verify-phone";

	/** One shared instance is safe because the action keeps no fields. */
	private static final RequiredActionProvider INSTANCE = new PriviriaVerifyPhoneAction();

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public String getDisplayText() {
		return "Verify phone number (Priviria SMS)";
	}

	@Override
	public RequiredActionProvider create(KeycloakSession session) {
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
