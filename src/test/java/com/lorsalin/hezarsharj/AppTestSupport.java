package com.lorsalin.hezarsharj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import backend.BackendStub;

/**
 * Shared set-up of the tests: the backend replacement on 127.0.0.1 with the JVM's proxy pointing
 * at it and its certificate trusted, saved values through the app's own store, and the AsyncTask
 * executor run on demand.
 */
public abstract class AppTestSupport {
	/**
	 * Eleven digits starting with 09. The forms reject shorter numbers such as 0912.
	 */
	static final String MOBILE = "09121234567";
	BackendStub backend;
	PausedExecutorService executor;
	final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void startBackend() {
		backend = new BackendStub();
		// start returns the port actually used. The proxy settings below must use this value.
		int port = backend.start(0);
		// HTTPS requests go through this proxy, so the stub answers while the app keeps its own
		// host names.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(port));
		// Without this, the TLS handshake with the stub's certificate would fail.
		HttpsURLConnection.setDefaultSSLSocketFactory(BackendStub.tls().getSocketFactory());
		executor = new PausedExecutorService();
		// AsyncTasks queue here and run only in runTasks, so a test can check the state before any
		// result arrives.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void stopBackendAndCloseScreens() {
		backend.stop();
		closeScreens();
	}

	/** Starts a screen as the app's own start would, and remembers it to close it later. */
	<T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup runs create, start, resume and visible, so onStart has scheduled the account alarm
		// by the time this returns.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** Leaves every started screen, as the user would, so none keeps its account receiver. */
	void closeScreens() {
		for (ActivityController<?> screen : screens) {
			// Pause, stop and destroy run in device order.
			screen.pause().stop().destroy();
		}
		screens.clear();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void save(String key, String value) {
		// Same preference name, key and encryptKeys as the app, or the app would not find these
		// values.
		new SecurePreferences(context(), "sharj-pref", "awesomeness-explained", true).put(key, value);
	}

	static String load(String key) {
		return new SecurePreferences(context(), "sharj-pref", "awesomeness-explained", true).getString(key);
	}

	/** Runs the background work started so far, then delivers its results on the main thread. */
	void runTasks() {
		// runAll runs the queued background work. idle then delivers its results on the main
		// looper.
		executor.runAll();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers and verifies MOBILE through the app's Server, and saves the login as the app does. */
	String login(String installCode) {
		Server server = new Server(context());
		assertTrue(server.Register(MOBILE, installCode).getSuccess());
		// lastCode reads the code the stub recorded as sent to this number.
		String password = server.VerifyMobile(MOBILE, backend.lastCode(MOBILE)).getPassword();
		// The saved login is the number followed directly by the password.
		save("mobile", MOBILE + password);
		return MOBILE + password;
	}

	/** Tops up the wallet of the saved login through a bank payment that the test marks paid. */
	void fundWallet(int rials) {
		String url = new Server(context()).PurchaseCredit(load("mobile"), Integer.toString(rials), "1").getUrl();
		assertTrue(backend.markPaid(paymentId(url)));
	}

	static int paymentId(String url) {
		// Takes everything after the first "id=", so id must be the last parameter. For a url
		// ending in ?id=3 this gives 3. Any text after the digits makes parseInt throw.
		return Integer.parseInt(url.substring(url.indexOf("id=") + 3));
	}

	/** Runs AccountLoaderService with the intent that the activity's onStart scheduled. */
	static void runScheduledAccountLoad() {
		AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		// Reads back the Intent inside the PendingIntent of the next alarm. This fails when no
		// alarm was scheduled.
		Intent i = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		// onHandleIntent is called directly, so the load runs on the test thread. idle then lets
		// the screens' receivers act on it.
		Robolectric.buildService(AccountLoaderService.class, i).create().get().onHandleIntent(i);
		idle();
	}

	static String topBarText(BaseActivity activity) {
		return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.kpe_amountTV))
				.getText().toString();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Starts the screen that the given intent names, checking that it names that screen. */
	<T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	static void goOffline() {
		// A null active network makes the app treat the device as offline.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
