/*
 * Drives the SMS login step through authenticate and action against the Fixture's mocks and
 * loopback server. The tests check the bodies sent to Priviria, the model put on the page and the
 * outcome reported to the flow. The mocked flow hands out the Fixture's session, auth session and
 * user, a realm named Test, a step config holding the fixture settings, and a form map that tests
 * fill before calling action. The user starts with a stored number written with spaces, so every
 * test also goes through normalization.
 */
package cz.priviria.keycloak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.ws.rs.core.MultivaluedHashMap;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.http.HttpRequest;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.RealmModel;
import org.mockito.ArgumentCaptor;

class PriviriaSmsAuthenticatorTest {

	private final Fixture fixture = new Fixture();
	private final MultivaluedHashMap<String, String> form = new MultivaluedHashMap<>();
	/**
	 * RETURNS_SELF keeps chained calls on the page, such as setError followed by setAttribute,
	 * returning the mock instead of null.
	 */
	private final LoginFormsProvider page = mock(LoginFormsProvider.class, RETURNS_SELF);
	private final RealmModel realm = mock(RealmModel.class);
	private final AuthenticationFlowContext flow = mock(AuthenticationFlowContext.class);
	private final Authenticator step = new PriviriaSmsAuthenticatorFactory().create(fixture.session);

	PriviriaSmsAuthenticatorTest() throws Exception {
		AuthenticatorConfigModel config = new AuthenticatorConfigModel();
		config.setConfig(fixture.settings());
		HttpRequest request = mock(HttpRequest.class);
		when(request.getDecodedFormParameters()).thenReturn(form);
		when(realm.getName()).thenReturn("Test");
		when(flow.getUser()).thenReturn(fixture.user);
		when(flow.getSession()).thenReturn(fixture.session);
		when(flow.getAuthenticationSession()).thenReturn(fixture.authSession);
		when(flow.getRealm()).thenReturn(realm);
		when(flow.getAuthenticatorConfig()).thenReturn(config);
		when(flow.getHttpRequest()).thenReturn(request);
		when(flow.form()).thenReturn(page);
		// This is stored with spaces, yet the first request is expected to carry +420777123456.
		fixture.attributes.put("phoneNumber", "+420 777 123 456");
	}

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void userLogsInWithTheTextedCode() {
		fixture.answerStarted();
		step.authenticate(flow);
		// Length 6 and ttl 300 come from the defaults, "en" from the fixture's locale, and "Test"
		// from the realm name.
		assertEquals("Bearer sr_test_key /v1/verify {\"to\":\"+420777123456\",\"length\":6,\"ttl\":300,\"lang\":\"en\",\"app\":\"Test\"}",
				fixture.requests.get(0));
		Map<String, Object> model = model();
		// The model is expected to carry the masked number, the test code from the start answer,
		// and open set to true.
		assertEquals("+420 *** *** 456", model.get("maskedNumber"));
		assertEquals("123456", model.get("testCode"));
		assertEquals(true, model.get("open"));

		// The spaces around the code are expected to be trimmed: the check body below holds
		// "123456". The path uses the id v1 from the start answer.
		form.add("code", " 123456 ");
		fixture.answer(200, "{\"id\":\"v1\",\"status\":\"approved\",\"valid\":true,\"attempts_left\":3}");
		step.action(flow);
		assertEquals("Bearer sr_test_key /v1/verify/v1/check {\"code\":\"123456\"}", fixture.requests.get(1));
		verify(flow).success();
	}

	@Test
	void wrongCodeCountsAsFailedLoginAndShowsTriesLeft() {
		fixture.answerStarted();
		step.authenticate(flow);
		form.add("code", "000000");
		// A pending, not valid answer with 2 attempts left maps to WRONG_CODE. The flow is
		// expected to report INVALID_CREDENTIALS, and the page to show the 2 tries left.
		fixture.answer(200, "{\"id\":\"v1\",\"status\":\"pending\",\"valid\":false,\"attempts_left\":2}");
		step.action(flow);
		verify(flow).failureChallenge(eq(AuthenticationFlowError.INVALID_CREDENTIALS), any());
		verify(page).setError("priviriaWrongCode", 2);
	}

	@Test
	void reloadSendsNoSecondSms() {
		fixture.answerStarted();
		step.authenticate(flow);
		// The second call finds the challenge still open in the notes and sends nothing, so
		// exactly one request is made.
		step.authenticate(flow);
		assertEquals(1, fixture.requests.size());
	}

	@Test
	void resendWithinTheWaitShowsTheSecondsLeft() {
		fixture.answerStarted();
		step.authenticate(flow);
		// With the clock not moved, the resend comes in the same window as the first send, so the
		// expected answer is WAIT with the full RESEND_WAIT of 30 seconds, and no failure is
		// counted.
		form.add("resend", "");
		step.action(flow);
		assertEquals(1, fixture.requests.size());
		verify(page).setError("priviriaWait", SmsChallenge.RESEND_WAIT);
		verify(flow, never()).failureChallenge(any(), any());
	}

	@Test
	void codeDoesNotCountForAChangedNumber() {
		fixture.answerStarted();
		step.authenticate(flow);
		// The stored number changes after the code was sent. The code is expected to be refused
		// without a check request, and every note to be cleared.
		fixture.attributes.put("phoneNumber", "+420777000111");
		form.add("code", "123456");
		step.action(flow);
		verify(flow).failure(AuthenticationFlowError.INVALID_CREDENTIALS);
		assertEquals(1, fixture.requests.size());
		assertTrue(fixture.notes.isEmpty());
	}

	@Test
	void onlyUsersWithAReadableNumberAreConfigured() {
		// A Stream can be used only once, so thenAnswer hands out a fresh empty stream each time
		// the realm's flows are read.
		when(realm.getAuthenticationFlowsStream()).thenAnswer(call -> Stream.empty());
		assertTrue(step.configuredFor(fixture.session, realm, fixture.user));
		// "777 12 34" does not normalize (see PhoneNumbersTest), so the user is expected not to
		// count as configured.
		fixture.attributes.put("phoneNumber", "777 12 34");
		assertFalse(step.configuredFor(fixture.session, realm, fixture.user));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> model() {
		// Takes the map the page last received under "priviria", the model the templates read.
		ArgumentCaptor<Map<String, Object>> model = ArgumentCaptor.forClass(Map.class);
		verify(page).setAttribute(eq("priviria"), model.capture());
		return model.getValue();
	}
}
