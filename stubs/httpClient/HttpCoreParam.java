/*
 * Stand-in for the HTTP client library's parameters (see HttpCoreAsync).
 */
package httpClient;

public class HttpCoreParam {
	public enum ReqType {
		POST
	}
}
