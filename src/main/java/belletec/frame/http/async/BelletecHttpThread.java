package belletec.frame.http.async;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request in the given mode; run as Runnable on a pool or as a thread.
 */
public abstract class BelletecHttpThread extends Thread {

	protected BelletecHttpAsyncMode mode;

	public BelletecHttpThread(BelletecHttpAsyncMode mode) {
		this.mode = mode;
	}

	protected abstract String getUrl();

	/**
	 * Sent only in POST mode; null sends an empty body.
	 */
	protected String getBody() {
		return null;
	}

	protected abstract void onResponse(String response);

	/**
	 * Also gets an error status, as an IOException.
	 */
	protected abstract void onFailure(Exception e);

	@Override
	public void run() {
		String response;
		try {
			response = request();
		} catch (Exception e) {
			onFailure(e);
			return;
		}
		// This call sits outside the try, so an exception thrown by onResponse is not passed to
		// onFailure.
		onResponse(response);
	}

	private String request() throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(getUrl()).openConnection();
		try {
			con.setRequestMethod(mode.name());
			if (mode == BelletecHttpAsyncMode.POST) {
				// Output must be enabled before getOutputStream is called. The stream is closed
				// before the response code is read, so the body is sent in full first.
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					String body = getBody();
					if (body != null)
						out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = con.getResponseCode();
			// Any status of 400 or above goes to onFailure with its code and reason, for example
			// "HTTP 404 Not Found", and the body is never read.
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
				throw new IOException("HTTP " + code + " " + con.getResponseMessage());
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream res = new ByteArrayOutputStream();
				in.transferTo(res);
				// The response is decoded as UTF-8 whatever charset the server names.
				return res.toString(StandardCharsets.UTF_8);
			}
		} finally {
			// Runs on success and on every failure after the connection is opened.
			con.disconnect();
		}
	}
}
