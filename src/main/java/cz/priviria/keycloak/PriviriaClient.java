package cz.priviria.keycloak;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Priviria verification API, the way this plugin needs it:
 * <ul>
 * <li>{@code POST {base}/v1/verify} starts a verification with
 * {@code to, length, ttl, lang, app}.</li>
 * <li>{@code POST {base}/v1/verify/{id}/check} with {@code {"code": "..."}}
 * returns {@code status}, {@code valid}, {@code attempts_left}.</li>
 * </ul>
 * The API key goes to the server in an {@code Authorization: Bearer} header.
 */
final class PriviriaClient {

	/** What Priviria answers when a verification starts or when it is checked. */
	record Verification(String id, String status, int attemptsLeft, boolean valid, String testCode) {
	}

	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Checks both the id sent in the check path and the id in each successful answer.
	 */
	private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
	/**
	 * In milliseconds: 5 s to connect, 5 s to get a pooled connection, 20 s waiting for data.
	 */
	private static final RequestConfig TIMEOUTS = RequestConfig.custom()
			.setConnectTimeout(5000)
			.setConnectionRequestTimeout(5000)
			.setSocketTimeout(20000)
			.build();

	private final CloseableHttpClient http;
	private final String baseUrl;
	private final String apiKey;

	PriviriaClient(CloseableHttpClient http, String baseUrl, String apiKey) {
		this.http = http;
		this.baseUrl = baseUrl.replaceAll("/+$", "");
		this.apiKey = apiKey;
	}

	Verification start(String to, int length, int ttlSeconds, String lang, String app) throws PriviriaException {
		ObjectNode body = JSON.createObjectNode()
				.put("to", to)
				.put("length", length)
				.put("ttl", ttlSeconds)
				.put("lang", lang);
		// An empty app name is left out of the body rather than sent as "".
		if (!app.isEmpty())
			body.put("app", app);
		return post("/v1/verify", body);
	}

	Verification check(String verificationId, String code) throws PriviriaException {
		// The id lands in the request path, so a malformed value mustn't be able
		// to point the call somewhere else.
		if (!VALID_ID.matcher(verificationId).matches())
			throw new PriviriaException(0, "invalid_response", "Malformed verification id");
		return post("/v1/verify/" + verificationId + "/check", JSON.createObjectNode().put("code", code));
	}

	private Verification post(String path, ObjectNode body) throws PriviriaException {
		HttpPost request = new HttpPost(baseUrl + path);
		request.setConfig(TIMEOUTS);
		request.setHeader("Authorization", "Bearer " + apiKey);
		request.setHeader("Accept", "application/json");
		request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		int status;
		String text;
		// The body is read inside the try, before try-with-resources closes the response.
		try (CloseableHttpResponse response = http.execute(request)) {
			status = response.getStatusLine().getStatusCode();
			text = response.getEntity() == null ? ""
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			// Status 0 means no HTTP answer came. Only the exception class name is kept, not its
			// message.
			throw new PriviriaException(0, "network_error", e.getClass().getSimpleName());
		}
		return parse(status, text);
	}

	/** Maps Priviria's answer to a verification or to the reason it failed. */
	static Verification parse(int status, String text) throws PriviriaException {
		JsonNode body;
		// A body that isn't JSON doesn't end here, because error statuses still have to be mapped.
		try {
			body = JSON.readTree(text);
		} catch (IOException e) {
			body = null;
		}
		if (status < 200 || status > 299) {
			JsonNode error = body == null ? null : body.path("error");
			// Without an error code in the body the code becomes "http_" plus the status, for
			// example "http_502".
			String code = error == null ? "" : error.path("code").asText("");
			throw new PriviriaException(status,
					code.isEmpty() ? "http_" + status : code,
					error == null ? "" : error.path("message").asText(""));
		}
		// A 2xx answer still needs a well-formed id and a non-empty status.
		if (body == null
				|| !VALID_ID.matcher(body.path("id").asText("")).matches()
				|| body.path("status").asText("").isEmpty()) {
			throw new PriviriaException(status, "invalid_response", "Unexpected answer");
		}
		return new Verification(
				body.get("id").asText(),
				body.get("status").asText(),
				body.path("attempts_left").asInt(0),
				body.path("valid").isBoolean() && body.path("valid").booleanValue(),
				body.path("test_code").asText(null));
	}
}
