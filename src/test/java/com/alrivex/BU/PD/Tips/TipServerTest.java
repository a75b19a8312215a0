package com.alrivex.BU.PD.Tips;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tipserver.TipServer;

/** Runs each test against the tip-server stand-in on tip_url's port, with AsyncTasks run in line. */
public abstract class TipServerTest {

	protected HttpServer server;

	@Before
	public void startServer() throws IOException {
		server = TipServer.start(8080);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Posts a message to the tip's thread as the department (or as the tipster when creator is the tip id). */
	protected static void post(String tipId, String creator, String text) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080/tip").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("tipster=" + tipId + "&creator=" + creator + "&message="
				+ URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
		connection.getResponseCode();
	}

	protected static void storeTip(String id, String subject) {
		Tip tip = new Tip();
		tip.setId(id);
		tip.setTitle(subject);
		tip.createInDB();
	}

	protected static Cursor messages(String tipId) {
		Cursor cursor = AlriVexApplication.CONTENT_RESOLVER.query(
				Uri.parse(Tips.CONTENT_ID_URI_BASE + tipId + "/messages"), null, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	protected static Cursor tips(String id) {
		Cursor cursor = AlriVexApplication.CONTENT_RESOLVER.query(
				Tips.CONTENT_URI, null, Tips._ID + " = ?", new String[] { id }, null);
		cursor.moveToFirst();
		return cursor;
	}

	/** Stores tip a with one own message that the server's thread holds too. */
	protected static void storeTipInSync() throws IOException {
		storeTip("a", "Broken window");
		Message.createMessageInDB(new Message("a", "a", "Seen at noon", 1L, false));
		post("a", "a", "Seen at noon");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
