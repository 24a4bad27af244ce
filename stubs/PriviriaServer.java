// Stand-in for Priviria's verification server, which can't be had here: it serves the two calls
// the extension makes, on 127.0.0.1. Run: java stubs/PriviriaServer.java [port]
// A key starting sr_test_ sends nothing and answers the code; any other key "sends" the SMS by
// printing it to standard output.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PriviriaServer {

	private static final int ATTEMPTS = 3;
	private static final Pattern NUMBER = Pattern.compile("\\+[0-9]{8,15}");
	private static final Pattern CHECK = Pattern.compile("/v1/verify/([^/]+)/check");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** One verification; the key that started it is the only one that may check it. */
	private static final class Verification {
		final String key;
		final String code;
		final long expires;
		int attemptsLeft = ATTEMPTS;
		String status = "pending";

		Verification(String key, String code, long expires) {
			this.key = key;
			this.code = code;
			this.expires = expires;
		}
	}

	private static final Map<String, Verification> VERIFICATIONS = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/verify", PriviriaServer::handle);
		server.start();
		System.out.println("Priviria stand-in listening on http://127.0.0.1:" + port);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			Matcher check = CHECK.matcher(path);
			if (!"POST".equals(exchange.getRequestMethod()))
				error(exchange, 405, "method_not_allowed", "Use POST");
			else if (key.isEmpty())
				error(exchange, 401, "unauthorized", "Missing API key");
			else if (path.equals("/v1/verify"))
				start(exchange, key, body);
			else if (check.matches())
				check(exchange, key, check.group(1), field(body, "code"));
			else
				error(exchange, 404, "not_found", "No such path");
		}
	}

	private static void start(HttpExchange exchange, String key, String body) throws IOException {
		String to = field(body, "to");
		if (to == null || !NUMBER.matcher(to).matches()) {
			error(exchange, 400, "invalid_number", "'to' must be + and 8 to 15 digits");
			return;
		}
		int length = Integer.parseInt(number(body, "length", "6"));
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < length; i++)
			code.append(RANDOM.nextInt(10));
		String id = UUID.randomUUID().toString();
		long expires = Instant.now().getEpochSecond() + Long.parseLong(number(body, "ttl", "300"));
		VERIFICATIONS.put(id, new Verification(key, code.toString(), expires));
		String app = field(body, "app");
		String testCode = "";
		if (key.startsWith("sr_test_"))
			testCode = ",\"test_code\":\"" + code + "\"";
		else
			System.out.println("SMS to " + to + ": " + (app == null ? "" : app + ": ") + "Your code is " + code);
		answer(exchange, 200, "{\"id\":\"" + id + "\",\"status\":\"pending\",\"attempts_left\":" + ATTEMPTS + testCode + "}");
	}

	private static void check(HttpExchange exchange, String key, String id, String code) throws IOException {
		Verification verification = VERIFICATIONS.get(id);
		if (verification == null || !verification.key.equals(key)) {
			error(exchange, 404, "not_found", "Unknown verification");
			return;
		}
		boolean valid;
		synchronized (verification) {
			// An approved, failed or expired verification stays so.
			if (verification.status.equals("pending") && Instant.now().getEpochSecond() >= verification.expires)
				verification.status = "expired";
			valid = verification.status.equals("pending") && verification.code.equals(code);
			if (valid)
				verification.status = "approved";
			else if (verification.status.equals("pending") && --verification.attemptsLeft == 0)
				verification.status = "failed";
		}
		answer(exchange, 200, "{\"id\":\"" + id + "\",\"status\":\"" + verification.status + "\",\"valid\":" + valid
				+ ",\"attempts_left\":" + verification.attemptsLeft + "}");
	}

	/** A string field of the flat JSON body the extension sends, or null. */
	private static String field(String body, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private static String number(String body, String name, String fallback) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*([0-9]{1,6})").matcher(body);
		return m.find() ? m.group(1) : fallback;
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		answer(exchange, status, "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}");
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
