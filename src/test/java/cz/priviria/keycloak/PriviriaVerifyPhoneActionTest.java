/*
 * Drives the verify-phone required action through requiredActionChallenge and processAction,
 * submitting one form field at a time, against the Fixture. The action has no config of its own
 * and finds the SMS step's settings through the realm. The constructor therefore builds a realm
 * whose only flow holds an execution of the SMS authenticator pointing at a config with the
 * fixture settings. The user starts with no phoneNumber attribute, so tests can see whether a
 * number gets stored.
 */
package cz.priviria.keycloak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.http.HttpRequest;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.AuthenticationFlowModel;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.RealmModel;

class PriviriaVerifyPhoneActionTest {

	private final Fixture fixture = new Fixture();
	private final MultivaluedHashMap<String, String> form = new MultivaluedHashMap<>();
	private final LoginFormsProvider page = mock(LoginFormsProvider.class, RETURNS_SELF);
	private final RequiredActionContext context = mock(RequiredActionContext.class);
	private final RequiredActionProvider action = new PriviriaVerifyPhoneActionFactory().create(fixture.session);

	PriviriaVerifyPhoneActionTest() throws Exception {
		// The realm's only flow holds an SMS step with the fixture's settings.
		RealmModel realm = mock(RealmModel.class);
		AuthenticationFlowModel flow = new AuthenticationFlowModel();
		flow.setId("flow");
		AuthenticationExecutionModel step = new AuthenticationExecutionModel();
		step.setAuthenticator(PriviriaSmsAuthenticatorFactory.PROVIDER_ID);
		// The id "config" links this execution to the config returned by
		// getAuthenticatorConfigById below.
		step.setAuthenticatorConfig("config");
		AuthenticatorConfigModel config = new AuthenticatorConfigModel();
		config.setConfig(fixture.settings());
		when(realm.getName()).thenReturn("Test");
		// thenAnswer gives each lookup a fresh Stream, since a Stream cannot be read twice.
		when(realm.getAuthenticationFlowsStream()).thenAnswer(call -> Stream.of(flow));
		when(realm.getAuthenticationExecutionsStream("flow")).thenAnswer(call -> Stream.of(step));
		when(realm.getAuthenticatorConfigById("config")).thenReturn(config);
		HttpRequest request = mock(HttpRequest.class);
		when(request.getDecodedFormParameters()).thenReturn(form);
		when(context.getRealm()).thenReturn(realm);
		when(context.getUser()).thenReturn(fixture.user);
		when(context.getSession()).thenReturn(fixture.session);
		when(context.getAuthenticationSession()).thenReturn(fixture.authSession);
		when(context.getHttpRequest()).thenReturn(request);
		when(context.form()).thenReturn(page);
	}

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void userSetsUpTheNumberTheCodeWentTo() {
		// The user has no number yet, so the first page is expected to be the phone form.
		action.requiredActionChallenge(context);
		verify(page).createForm(Pages.PHONE_TEMPLATE);
		// A bare nine-digit number, expected to be sent as +420777123456.
		submit("phone", "777 123 456");
		fixture.answerStarted();
		action.processAction(context);
		assertEquals("Bearer sr_test_key /v1/verify {\"to\":\"+420777123456\",\"length\":6,\"ttl\":300,\"lang\":\"en\",\"app\":\"Test\"}",
				fixture.requests.get(0));
		// After SENT the code page gets setup set to true, the full resend wait, the masked number
		// and the test code.
		verify(page).setAttribute(eq("priviria"), eq(Map.of("open", true, "setup", true, "resendWait",
				SmsChallenge.RESEND_WAIT, "maskedNumber", "+420 *** *** 456", "testCode", "123456")));
		submit("code", "123456");
		fixture.answer(200, "{\"id\":\"v1\",\"status\":\"approved\",\"valid\":true,\"attempts_left\":3}");
		action.processAction(context);
		verify(context).success();
		// The number the code went to is stored in normalized form under the default attribute.
		assertEquals("+420777123456", fixture.attributes.get("phoneNumber"));
	}

	@Test
	void unreadableNumberIsShownAgainWithoutAnSms() {
		// An unreadable number is expected to get INVALID_NUMBER without any request, and the page
		// to show the typed text again with nothing else in its model.
		submit("phone", "777 12 34");
		action.processAction(context);
		assertEquals(0, fixture.requests.size());
		verify(page).setError("priviriaInvalidNumber");
		verify(page).setAttribute("priviria", Map.of("typed", "777 12 34"));
	}

	@Test
	void changeForgetsTheChallengeAndAsksForANumberAgain() {
		submit("phone", "+420777123456");
		fixture.answerStarted();
		action.processAction(context);
		// Change resets the challenge, which removes number and sent too, so the notes map is
		// expected to be empty. createForm is verified once because the earlier phone submit led
		// to the code page, not the phone page.
		submit("change", "");
		action.processAction(context);
		assertEquals(Map.of(), fixture.notes);
		verify(page).createForm(Pages.PHONE_TEMPLATE);
	}

	@Test
	void wrongCodeStoresNoNumber() {
		submit("phone", "+420777123456");
		fixture.answerStarted();
		action.processAction(context);
		submit("code", "000000");
		// A wrong code is expected to show the 2 tries left and to store nothing on the user.
		fixture.answer(200, "{\"id\":\"v1\",\"status\":\"pending\",\"valid\":false,\"attempts_left\":2}");
		action.processAction(context);
		verify(page).setError("priviriaWrongCode", 2);
		verify(context, never()).success();
		assertFalse(fixture.attributes.containsKey("phoneNumber"));
	}

	private void submit(String field, String value) {
		// processAction checks for change, then phone, then resend or code. A field left over from
		// an earlier submit would therefore send the wrong branch, for example a stale phone would
		// send a new SMS instead of checking the code.
		form.clear();
		form.add(field, value);
	}
}
