/*
 * Checks InternetUtilities.postRequest's attempt count against a local HTTP server that fails two
 * calls in every three, and checks that ExtAudioRecorder takes repeated stop and release calls
 * under Robolectric.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void postRequestRetriesThenGivesUp() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		flaky.createContext("/", exchange -> {
			// The shared counter makes every third call succeed: calls 1 and 2 get status 500,
			// call 3 gets 200, and each reply carries the body "answer".
			boolean ok = calls.incrementAndGet() % 3 == 0;
			byte[] body = "answer".getBytes();
			exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		flaky.start();
		try {
			String url = "http://127.0.0.1:" + flaky.getAddress().getPort() + "/x";
			// With two attempts both calls fail, so postRequest gives null after exactly two
			// calls; with three attempts its first try is call 3 overall, which succeeds, so the
			// count ends at 3.
			assertNull(InternetUtilities.postRequest(url, "a={}", 2));
			assertEquals(2, calls.get());
			assertEquals("answer", InternetUtilities.postRequest(url, "a={}", 3));
			assertEquals(3, calls.get());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			flaky.stop(0);
		}
	}

	@Test
	public void recorderMayBeStoppedAndReleasedTwice() {
		TAContext.setAppContext(RuntimeEnvironment.getApplication());
		ExtAudioRecorder recorder = ExtAudioRecorder.getInstanse(true);
		recorder.setOutputFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "r.m4a").getPath());
		recorder.prepare();
		recorder.start();
		// Stop and release each run twice in a row; the test passes only if the second calls don't
		// throw and the state is still STOPPED.
		recorder.stop();
		recorder.stop();
		recorder.release();
		recorder.release();
		assertEquals(ExtAudioRecorder.State.STOPPED, recorder.getState());
	}
}
