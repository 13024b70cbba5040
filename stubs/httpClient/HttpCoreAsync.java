/*
 * Stand-in for the asynchronous HTTP client library the bridges were built against (not available
 * from a registry). A small working replacement: each request is really sent as an HTTP POST on a
 * worker thread, and its listener hears the response on the main thread.
 */
package httpClient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpCoreAsync {
	private static HttpCoreAsync instance;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized HttpCoreAsync getInstance() {
		if (instance == null) {
			instance = new HttpCoreAsync();
		}
		return instance;
	}

	/** Responses are delivered on the context's main thread. */
	public void init(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void addRequest(final HttpCoreRequest request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final HttpCoreResponse response = new HttpCoreResponse(send(request));
				handler.post(new Runnable() {
					@Override
					public void run() {
						request.getListener().onResponse(response);
					}
				});
			}
		});
	}

	/** Returns the response body, or null when the request fails or the server answers an error. */
	private static byte[] send(HttpCoreRequest request) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.getReqUrl()).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(request.getReqType().name());
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(request.getReqData());
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			byte[] body = in.readAllBytes();
			in.close();
			return body;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
