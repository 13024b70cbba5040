/*
 * Stand-in for the HTTP client library's response (see HttpCoreAsync).
 */
package httpClient;

public class HttpCoreResponse {
	private final byte[] resContent;

	public HttpCoreResponse(byte[] resContent) {
		this.resContent = resContent;
	}

	/** The response body, or null when the request failed. */
	public byte[] getResContent() {
		return resContent;
	}
}
