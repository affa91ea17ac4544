/*
 * Runs three HTTP tasks on the service's pool against a local JDK HttpServer and checks that each
 * result reaches the listener for its code on the main looper. Fetch turns both outcomes of a
 * request into a message with the task's code and the result text as obj. Tasks are awaited one at
 * a time, so the log order is the submission order.
 */
package belletec.frame.service.runnable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import belletec.frame.http.async.BelletecHttpAsyncMode;
import belletec.frame.service.BaseBinder;
import belletec.frame.service.BelletecService;
import belletec.frame.service.BelletecServiceTest.Cmd;
import belletec.frame.service.BelletecServiceTest.Listener;
import belletec.frame.service.BelletecServiceTest.TestService;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseCmdHttpThreadTest {

	/**
	 * Port 0 lets the system pick a free port; tearDown stops the server with no delay.
	 */
	private HttpServer server;

	/** Sends its result, or the failure, back by its code. */
	static class Fetch extends BaseCmdHttpThread {
		final BaseBinder binder;
		final String url;
		final String body;

		Fetch(Cmd what, BelletecHttpAsyncMode mode, BaseBinder binder, String url, String body) {
			super(what, mode);
			this.binder = binder;
			this.url = url;
			this.body = body;
		}

		@Override
		protected String getUrl() {
			return url;
		}

		@Override
		protected String getBody() {
			return body;
		}

		@Override
		protected void onResponse(String response) {
			report(response);
		}

		@Override
		protected void onFailure(Exception e) {
			report("failed " + e.getMessage());
		}

		private void report(String result) {
			// Reports through the binder it was given, so the message is built and dispatched by
			// the bound service's binder.
			Message msg = binder.createMessage(what);
			msg.obj = result;
			binder.doCallback(msg);
		}
	}

	@After
	public void tearDown() {
		BelletecService.clearRegister();
		if (server != null)
			server.stop(0);
	}

	@Test
	public void requestsRunOnThePoolAndReportByTheirCode() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			String got = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Replies with the method and body joined by ':', e.g. POST with "hello" gives
			// "POST:hello". The GET task's "ignored" body is never sent, so it gives "GET:".
			byte[] res = (ex.getRequestMethod() + ":" + got).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, res.length);
			ex.getResponseBody().write(res);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		List<String> log = new ArrayList<>();
		for (Cmd cmd : Cmd.values())
			BelletecService.register(new Listener(cmd.name(), cmd, log));
		TestService service = Robolectric.buildService(TestService.class).create().get();
		BaseBinder binder = service.onBind(new Intent());

		// The third path has no handler, so the server answers 404. A code of 400 or more becomes
		// an IOException "HTTP 404 Not Found", which onFailure reports with the prefix "failed ".
		Fetch[] tasks = {
				new Fetch(Cmd.SAVE, BelletecHttpAsyncMode.GET, binder, base + "/echo", "ignored"),
				new Fetch(Cmd.LOAD, BelletecHttpAsyncMode.POST, binder, base + "/echo", "hello"),
				new Fetch(Cmd.FAIL, BelletecHttpAsyncMode.GET, binder, base + "/missing", null)};
		for (Fetch task : tasks)
			binder.threadPool.submit(task).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("SAVE:0:GET:", "LOAD:1:POST:hello", "FAIL:2:failed HTTP 404 Not Found"), log);
	}
}
