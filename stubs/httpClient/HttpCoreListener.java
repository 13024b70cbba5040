/*
 * Stand-in for the HTTP client library's listener (see HttpCoreAsync).
 */
package httpClient;

public interface HttpCoreListener {
	void onResponse(HttpCoreResponse response);
}
