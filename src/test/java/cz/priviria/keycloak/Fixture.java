/*
 * Mocks Keycloak's session, authentication session and user around one user, and keeps their auth
 * notes and attributes in plain maps that tests can seed and inspect. It also starts an HTTP
 * server on loopback that plays the Priviria API. The server records every request and answers
 * from a queue that a test fills with answer or answerStarted before the call that needs it. Each
 * test class makes one Fixture per instance and must close it, which also puts back Keycloak's
 * clock offset that tests move with Time.setOffset.
 */
package cz.priviria.keycloak;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.keycloak.common.util.Time;
import org.keycloak.connections.httpclient.HttpClientProvider;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.sessions.AuthenticationSessionModel;

/**
 * Keycloak's objects mocked around one user, with auth notes and attributes kept in maps, and a
 * Priviria on loopback that gives the answers the test queued and records each request.
 */
final class Fixture implements AutoCloseable {

	/**
	 * Backs getAuthNote, setAuthNote and removeAuthNote on the mocked auth session, keyed by the
	 * full note name, for example priviria.login.id. Tests can therefore check exactly what
	 * SmsChallenge left behind.
	 */
	final Map<String, String> notes = new HashMap<>();
	/**
	 * Backs getFirstAttribute and setSingleAttribute on the mocked user, one value per name.
	 */
	final Map<String, String> attributes = new HashMap<>();
	/** Each request as "authorization path body". */
	final List<String> requests = new ArrayList<>();
	final KeycloakSession session = mock(KeycloakSession.class);
	final AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class);
	final UserModel user = mock(UserModel.class);
	final String baseUrl;

	/**
	 * Status and body pairs, used first in, first out, one for each request the server receives.
	 */
	private final Deque<String[]> answers = new ArrayDeque<>();
	private final HttpServer server;
	private final CloseableHttpClient http = HttpClients.createDefault();

	Fixture() throws IOException {
		// Port 0 lets the system pick a free port; the real port is read back for baseUrl once the
		// server is started.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// An absent Authorization header is recorded as "null". A start call looks like
			// "Bearer sr_test_key /v1/verify {...}".
			requests.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + exchange.getRequestURI().getPath()
					+ " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			// A request with nothing queued gets status 599 and an empty body instead of failing
			// on an empty deque.
			String[] answer = answers.isEmpty() ? new String[] { "599", "" } : answers.remove();
			byte[] body = answer[1].getBytes(UTF_8);
			// For HttpServer, -1 means no response body, while 0 would mean a body of unknown
			// length, so an empty body needs -1.
			exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		HttpClientProvider provider = mock(HttpClientProvider.class);
		// SmsChallenge gets its HTTP client from HttpClientProvider, so handing it a real client
		// sends the extension's calls to this server.
		when(provider.getHttpClient()).thenReturn(http);
		when(session.getProvider(HttpClientProvider.class)).thenReturn(provider);
		KeycloakContext context = mock(KeycloakContext.class);
		// This makes the request bodies carry "lang":"en", which the tests compare character for
		// character.
		when(context.resolveLocale(user)).thenReturn(Locale.ENGLISH);
		when(session.getContext()).thenReturn(context);
		when(authSession.getAuthNote(anyString())).thenAnswer(call -> notes.get(call.getArgument(0)));
		// SmsChallenge removes a note instead of setting it to null, so the map never holds null
		// values.
		doAnswer(call -> notes.put(call.getArgument(0), call.getArgument(1))).when(authSession).setAuthNote(anyString(), anyString());
		doAnswer(call -> notes.remove(call.getArgument(0))).when(authSession).removeAuthNote(anyString());
		when(user.getFirstAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
		// Lets tests read back the number the verify-phone action stores.
		doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(user).setSingleAttribute(anyString(), anyString());
	}

	/** The step's settings: a test key and this fixture's Priviria. */
	Map<String, String> settings() {
		// Every other setting is missing, so PriviriaConfig falls back to its defaults as
		// PriviriaConfigTest shows: code length 6, ttl 300 and the attribute phoneNumber.
		return Map.of(PriviriaConfig.API_KEY, "sr_test_key", PriviriaConfig.BASE_URL, baseUrl);
	}

	SmsChallenge challenge(String purpose) {
		// The display name "Test" becomes the app name sent as "app":"Test".
		return new SmsChallenge(session, authSession, PriviriaConfig.from(settings(), "Test"), user, purpose);
	}

	void answer(int status, String body) {
		// The status is kept as text so that it fits in the same array as the body.
		answers.add(new String[] { String.valueOf(status), body });
	}

	/** A started verification "v1" with the test code 123456 and three tries. */
	void answerStarted() {
		// The test_code field is what lets tests read the code without an SMS and submit it back.
		answer(200, "{\"id\":\"v1\",\"status\":\"pending\",\"attempts_left\":3,\"test_code\":\"123456\"}");
	}

	@Override
	public void close() throws IOException {
		// Time's offset is global to Keycloak's clock, so it is reset here so that a shift made in
		// one test does not carry over to the next.
		Time.setOffset(0);
		http.close();
		server.stop(0);
	}
}
