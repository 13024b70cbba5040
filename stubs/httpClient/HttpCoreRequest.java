/*
 * Stand-in for the HTTP client library's request (see HttpCoreAsync).
 */
package httpClient;

public class HttpCoreRequest {
	private String reqUrl;
	private HttpCoreParam.ReqType reqType;
	private byte[] reqData;
	private HttpCoreListener listener;

	public void setReqUrl(String reqUrl) {
		this.reqUrl = reqUrl;
	}

	public String getReqUrl() {
		return reqUrl;
	}

	public void setReqType(HttpCoreParam.ReqType reqType) {
		this.reqType = reqType;
	}

	public HttpCoreParam.ReqType getReqType() {
		return reqType;
	}

	public void setReqData(byte[] reqData) {
		this.reqData = reqData;
	}

	public byte[] getReqData() {
		return reqData;
	}

	public void setListener(HttpCoreListener listener) {
		this.listener = listener;
	}

	public HttpCoreListener getListener() {
		return listener;
	}
}
