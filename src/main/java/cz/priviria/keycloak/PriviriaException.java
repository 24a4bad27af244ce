package cz.priviria.keycloak;

/**
 * Why a call to Priviria failed. The text holds the status, the error code and Priviria's message,
 * never the API key.
 */
final class PriviriaException extends Exception {

	private final int status;
	private final String code;

	/**
	 * @param status the HTTP status, 0 when no answer came
	 * @param code Priviria's error code, or one of ours such as {@code network_error}
	 */
	PriviriaException(int status, String code, String message) {
		super(code + " (HTTP " + status + ")" + (message == null || message.isEmpty() ? "" : ": " + message));
		this.status = status;
		this.code = code;
	}

	int status() {
		return status;
	}

	String code() {
		return code;
	}
}
