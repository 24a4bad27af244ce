package cz.priviria.keycloak;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.AuthenticationFlowModel;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.RealmModel;

/**
 * Where the SMS steps are configured and which user attributes they may read.
 */
final class RealmSettings {

	private RealmSettings() {
	}

	/**
	 * The phone attributes referenced by the SMS steps in this realm.
	 *
	 * @return at least one attribute: the default when no step is configured yet
	 */
	static List<String> phoneAttributes(RealmModel realm) {
		List<String> names = smsStepConfigs(realm)
				.map(config -> PriviriaConfig.from(config, "").phoneAttribute())
				.distinct()
				.collect(Collectors.toList());
		// Never empty, so configuredFor() always has at least one attribute to look at.
		return names.isEmpty() ? List.of(PriviriaConfig.DEFAULT_PHONE_ATTRIBUTE) : names;
	}

	/** The configuration of the first SMS step that has an API key, if the realm has one. */
	static Optional<Map<String, String>> smsStepConfig(RealmModel realm) {
		return smsStepConfigs(realm)
				.filter(config -> PriviriaConfig.from(config, "").hasApiKey())
				.findFirst();
	}

	/** The realm's display name, falling back to the realm name when it is blank. */
	static String displayName(RealmModel realm) {
		String name = realm.getDisplayName();
		return name == null || name.isBlank() ? realm.getName() : name;
	}

	private static Stream<Map<String, String>> smsStepConfigs(RealmModel realm) {
		AuthenticationFlowModel browserFlow = realm.getBrowserFlow();
		// The browser flow's steps come first, including those in nested subflows, so its
		// configured SMS step wins findFirst(). Every flow's executions are then appended, so the
		// same step can appear more than once. distinct() drops the repeated attribute names.
		Stream<AuthenticationExecutionModel> inBrowserFlow = browserFlow == null ? Stream.empty()
				: executions(realm, browserFlow.getId());
		Stream<AuthenticationExecutionModel> everywhere = realm.getAuthenticationFlowsStream()
				.flatMap(flow -> realm.getAuthenticationExecutionsStream(flow.getId()));
		return Stream.concat(inBrowserFlow, everywhere)
				.filter(execution -> PriviriaSmsAuthenticatorFactory.PROVIDER_ID.equals(execution.getAuthenticator()))
				.map(AuthenticationExecutionModel::getAuthenticatorConfig)
				.filter(Objects::nonNull)
				.map(realm::getAuthenticatorConfigById)
				.filter(Objects::nonNull)
				.map(AuthenticatorConfigModel::getConfig)
				.filter(Objects::nonNull);
	}

	private static Stream<AuthenticationExecutionModel> executions(RealmModel realm, String flowId) {
		// Recurses into each subflow execution and yields only the steps that are not flows
		// themselves.
		return realm.getAuthenticationExecutionsStream(flowId)
				.flatMap(execution -> execution.isAuthenticatorFlow()
						? executions(realm, execution.getFlowId())
						: Stream.of(execution));
	}
}
