package com.dortaren.mobile.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dortaren.mobile.client.Attachment.UriUtils;
import com.dortaren.mobile.client.OfflineMode.UploadJobProcess;
import com.dortaren.mobile.client.StaticCommon.StaticCommon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import server.AppServer;

/**
 * Starts each test on an empty /data/data/com.dortaren.mobile.client and fresh singletons,
 * launches the app as the launcher does, sends plugin actions through the Cordova bridge and
 * reads the results where the page gets them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final File ROOT = new File(StaticCommon.APP_ROOT);
	protected static final File WWW = new File(StaticCommon.APP_WWW);

	protected ActivityController<NSiMobileActivity> controller;
	protected NSiMobileActivity activity;
	protected AppServer server;
	protected Path serverData;
	private java.net.ServerSocket otherServer;
	private int callbacks;

	@Before
	public void clearAppData() throws Exception {
		deleteTree(ROOT.toPath());
		clearStatic(UploadJobProcess.class, "m_UploadJobProcess");
		clearStatic(UriUtils.class, "uriUtils");
		StaticCommon.tempFiles.clear();
		setNetwork(true);
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	@After
	public void stopServer() throws IOException {
		if (otherServer != null) {
			otherServer.close();
		}
		if (server != null) {
			server.stop();
			deleteTree(serverData);
		}
	}

	protected void launch() {
		launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dortaren.mobile.client"));
	}

	protected void launch(Intent intent) {
		controller = Robolectric.buildActivity(NSiMobileActivity.class, intent).setup();
		activity = controller.get();
	}

	/** Starts the server stand-in on a copy of its sample data; returns its URL. */
	protected String startServer() throws IOException {
		serverData = Files.createTempDirectory("server");
		Path sample = Paths.get("stubs/server/data");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, serverData.resolve(sample.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = new AppServer(0, serverData);
		return "http://127.0.0.1:" + server.port();
	}

	/**
	 * Another server that answers every request with body; one that stalls announces more and then
	 * sends nothing until the app gives up. Returns its URL.
	 */
	protected String startOtherServer(String body, boolean stalls) throws IOException {
		otherServer = new java.net.ServerSocket(0, 10, java.net.InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!otherServer.isClosed()) {
				try (java.net.Socket client = otherServer.accept()) {
					java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream()));
					for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
					}
					int length = body.length() + (stalls ? 1000 : 0);
					client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\n\r\n" + body).getBytes("UTF-8"));
					while (stalls && request.read() != -1) {
					}
				} catch (IOException e) {
					// the next client, or the end once the server is closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + otherServer.getLocalPort();
	}

	/** Sends an action as the page does and waits for its result with any status. */
	protected JSONObject exec(String service, String action, String args) throws Exception {
		return exec(service, action, args, null);
	}

	/** Sends an action as the page does and waits for its result with the given status. */
	protected JSONObject exec(String service, String action, String args, String status) throws Exception {
		String callbackId = service + (++callbacks);
		activity.exec(service, action, callbackId, args);
		return result(callbackId, status);
	}

	protected JSONObject result(String callbackId, String status) throws Exception {
		String prefix = "javascript:cordova.nativeCallback(\"" + callbackId + "\",";
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			while (true) {
				String url = shadowOf(activity.appView).getLastLoadedUrl();
				if (url != null && url.startsWith(prefix)) {
					JSONObject result = new JSONObject(url.substring(prefix.length(), url.length() - 2));
					if (status == null || status.equals(result.getString("status"))) {
						return result;
					}
				}
				if (looper.isIdle()) {
					break;
				}
				looper.runOneTask();
			}
		}
		fail("no result for " + callbackId);
		return null;
	}

	/** Runs what background work posts to the main thread until the condition holds. */
	protected void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("condition not met");
			}
		}
	}

	/** The message of the alert dialog shown last, null when none was shown. */
	protected static String dialogMessage() {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Robolectric's networks have no type names: these are wifi and mobile as a phone reports them. */
	protected static void setNetwork(boolean connected) {
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(connectivity()).setNetworkInfo(type, info);
		}
	}

	protected static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	protected static void deleteTree(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> files = Files.walk(path)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
