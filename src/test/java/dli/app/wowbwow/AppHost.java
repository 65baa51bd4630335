/*
 * Runs the app's activities and services under Robolectric as a device would, keeping its own
 * bottom-to-top stack of activity controllers and a map of service controllers. The app's start
 * and stop requests pile up in the shadow application; settle() idles the main looper and, through
 * step(), turns each request and each finishing activity into controller calls. It repeats until
 * several passes find nothing. An activity started by another remembers its starter and intent;
 * when it closes, its result is held until the starter is on top again and is delivered before the
 * starter resumes. Each instance resets the Singleton and starts a server, so close() must follow.
 */
package dli.app.wowbwow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import dli.model.singleton.Singleton;
import drupalstub.DrupalServer;

/**
 * The host's part of running the app under Robolectric: it creates and starts each service and
 * activity that the app starts, stops those it stops, finishes those it finishes (handing their
 * results back), idles the main looper and waits for background work until nothing is pending.
 */
public class AppHost {
	/**
	 * The Robolectric application that all intents, resources and shadows are taken from.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by service class name, so a second start reaches the same running instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * The bottom-to-top activity stack; finishing activities stay in it until step closes them.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * The intent each activity was started with, handed back with its result.
	 */
	private final Map<Activity, Intent> startedFor = new HashMap<Activity, Intent>();
	/**
	 * Activities this host paused by covering them; only these are resumed, and none is paused
	 * twice.
	 */
	private final java.util.Set<Activity> paused = new java.util.HashSet<Activity>();
	/**
	 * The activity that started each one, which is where its result goes.
	 */
	private final Map<Activity, Activity> starters = new HashMap<Activity, Activity>();
	/** A result waits until its starter comes back on top, as on Android. */
	private final Map<Activity, Object[]> results = new HashMap<Activity, Object[]>();
	/**
	 * Counts screenshots, numbering their files from 1 per host.
	 */
	private int shots;

	public final DrupalServer server;

	/** Starts the stand-in server at the port that R.array.hosts names. */
	public AppHost() throws java.io.IOException {
		// Clears app state left by an earlier host before anything else runs.
		Singleton.reset();
		// The URI is chosen by the host index from the hosts array; only its port is used.
		java.net.URI host = java.net.URI.create(app.getResources().getStringArray(R.array.hosts)[app.getResources().getInteger(R.integer.host)]);
		server = new DrupalServer(host.getPort(), app.getString(R.string.client), app.getString(R.string.key), app.getString(R.string.pass));
		server.start();
	}

	/** Ends every activity and service and stops the server. */
	public void close() {
		// Ends the app first so nothing still talks to the server while it stops.
		end();
		server.stop();
	}

	/** Ends the app as when its process goes (stored data stays), then launches it again. */
	public <T extends Activity> T relaunch(Class<T> cls) {
		end();
		return launch(cls);
	}

	private void end() {
		// Ends activities from the top down, as the stack would unwind.
		for (int i = activities.size() - 1; i >= 0; i--)
			finish(activities.remove(i));
		for (ServiceController<? extends Service> c : services.values())
			c.destroy();
		services.clear();
		Singleton.reset();
		// Drains every pending start and stop record so the next launch does not act on them.
		while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null
				|| shadowOf(app).getNextStoppedService() != null)
			;
	}

	public <T extends Activity> T launch(Class<T> cls) {
		// Launches as from the home screen, with ACTION_MAIN.
		return launch(new Intent(app, cls).setAction(Intent.ACTION_MAIN));
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Intent intent) {
		// A launched activity has no starter, so no result is kept for it.
		T activity = (T) open(null, intent);
		settle();
		return activity;
	}

	/** The activity on top that is not finishing. */
	public Activity top() {
		// Skips finishing activities, which stay in the stack until step closes them.
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (!a.isFinishing())
				return a;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		return cls.isInstance(a) ? (T) a : null;
	}

	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : cls.cast(c.get());
	}

	/** Runs the app until every looper is idle, no background task runs and nothing was started. */
	public void settle() {
		// Needs three passes in a row with no movement and no busy work, 20 ms apart, giving up
		// after 60 s; any start or finish sets the count back to 0.
		long end = System.currentTimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			boolean moved = step();
			quiet = moved || busy() ? 0 : quiet + 1;
			sleep(20);
		}
	}

	/** Advances the main looper's clock by the given milliseconds, then settles. */
	public void wait(int millis) {
		// Runs the main looper's messages that fall due within the given time, then settles what
		// they start.
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		settle();
	}

	private boolean busy() {
		// Work running or queued on the AsyncTask pool, or any looper that is not idle, counts as
		// busy.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
			return true;
		for (Looper l : ShadowLooper.getAllLoopers())
			if (!shadowOf(l).isIdle())
				return true;
		return false;
	}

	private boolean step() {
		boolean moved = false;
		ShadowApplication inst = shadowOf(app);
		Intent intent;
		// A service is created on its first start; each start, including the first, then delivers
		// a start command with its intent.
		while ((intent = inst.getNextStartedService()) != null) {
			moved = true;
			String name = resolve(intent, true);
			// A start that cannot be resolved still counts as movement but is dropped.
			if (name == null)
				continue;
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService(load(name, Service.class), intent).create();
				services.put(name, c);
			}
			c.withIntent(intent).startCommand(0, 1);
		}
		// A stopped service is destroyed and removed, so a later start creates it again.
		while ((intent = inst.getNextStoppedService()) != null) {
			moved = true;
			ServiceController<? extends Service> c = services.remove(resolve(intent, true));
			if (c != null)
				c.destroy();
		}
		// Iterates over a copy, since entries are removed inside the loop.
		for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<Map.Entry<String, ServiceController<? extends Service>>>(services.entrySet()))
			if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
				services.remove(e.getKey());
				e.getValue().destroy();
				moved = true;
			}
		Intent started;
		// With an empty stack, starts are read from the application; otherwise they are read
		// through the first activity's shadow.
		while ((started = activities.isEmpty() ? inst.getNextStartedActivity() : next()) != null) {
			moved = true;
			// The starter is the last activity, also one that finishes as it starts another.
			open(activities.isEmpty() ? null : activities.get(activities.size() - 1).get(), started);
		}
		// Iterates over a copy, since close removes entries from the stack.
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities))
			if (c.get().isFinishing()) {
				moved = true;
				close(c);
			}
		return moved;
	}

	private Intent next() {
		ShadowActivity.IntentForResult started = shadowOf(activities.get(0).get()).getNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}

	private Activity open(Activity starter, Intent intent) {
		// An intent that cannot be resolved opens nothing and returns null.
		String name = resolve(intent, false);
		if (name == null)
			return null;
		// With CLEAR_TOP from a starter, the lowest live instance of the class is reused:
		// everything above it is finished and it gets the new intent.
		if (starter != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
			for (ActivityController<? extends Activity> c : activities)
				if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()) {
					for (int i = activities.size() - 1; activities.get(i) != c; i--)
						activities.get(i).get().finish();
					c.newIntent(intent);
					return c.get();
				}
		// Taken before the new activity is added, so it is the one being covered.
		ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(load(name, Activity.class), intent);
		if (starter != null) {
			starters.put(c.get(), starter);
			startedFor.put(c.get(), intent);
		}
		// A finishing activity is not paused, since it is about to close anyway.
		if (below != null && !below.get().isFinishing())
			paused.add(below.pause().get());
		activities.add(c);
		// Creates, starts and resumes the new activity, making it visible.
		c.setup();
		return c.get();
	}

	private void close(ActivityController<? extends Activity> c) {
		Activity a = c.get();
		int i = activities.indexOf(c);
		activities.remove(i);
		Activity starter = starters.get(a);
		// A result is kept only for a live starter; a later result for the same starter replaces
		// it.
		if (starter != null && !starter.isFinishing())
			results.put(starter, new Object[] { startedFor.get(a), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent() });
		// Only closing the top brings the one below to the top: with a stack of two, index 1
		// closes, the size becomes 1 and the first activity gets its result, then resumes.
		if (i == activities.size() && !activities.isEmpty()) {
			ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
			Object[] r = results.remove(below.get());
			if (r != null)
				shadowOf(below.get()).receiveResult((Intent) r[0], (Integer) r[1], (Intent) r[2]);
			if (!below.get().isFinishing() && paused.remove(below.get()))
				below.resume();
		}
		finish(c);
	}

	private void finish(ActivityController<? extends Activity> c) {
		// An activity this host had already paused is not paused again; it is also dropped from
		// the set here.
		if (!paused.remove(c.get()))
			c.pause();
		c.stop().destroy();
	}

	private String resolve(Intent intent, boolean service) {
		// An explicit component wins; otherwise the package manager resolves the implicit intent.
		ComponentName cn = intent.getComponent();
		if (cn != null)
			return cn.getClassName();
		ResolveInfo ri = service ? app.getPackageManager().resolveService(intent, 0) : app.getPackageManager().resolveActivity(intent, 0);
		if (ri == null)
			return null;
		return service ? ri.serviceInfo.name : ri.activityInfo.name;
	}

	private static <T> Class<? extends T> load(String name, Class<T> type) {
		try {
			return Class.forName(name).asSubclass(type);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text of the latest toast, also of one that shows its own view. */
	public static String toast() {
		// Returns null when no toast was shown; a toast with its own view gives that view's first
		// text, searched depth-first.
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		if (t == null)
			return null;
		if (t.getView() == null)
			return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		return text(t.getView());
	}

	private static String text(View v) {
		if (v instanceof android.widget.TextView)
			return ((android.widget.TextView) v).getText().toString();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				String t = text(((android.view.ViewGroup) v).getChildAt(i));
				if (t != null)
					return t;
			}
		return null;
	}

	/** Clicks the view with the id on the top activity, then settles. */
	public void click(int id) {
		// Acts on the top activity that is not finishing.
		top().findViewById(id).performClick();
		settle();
	}

	/** Logs in on the log-in screen (from a first launch's introduction when none is open). */
	public void login(String account, String pass) {
		// Goes through the introduction screen only when the log-in screen is not already on top.
		if (top(UserLogin.class) == null) {
			launch(HelloActivity.class);
			click(R.id.login);
		}
		((android.widget.EditText) top().findViewById(R.id.txtAccount)).setText(account);
		((android.widget.EditText) top().findViewById(R.id.txtPass)).setText(pass);
		click(R.id.btnLogin);
	}

	/** Draws the top activity into target/screens/NN-Name.png. */
	public File screenshot() {
		Activity a = top();
		View v = a.getWindow().getDecorView();
		// A window that was not laid out is drawn at 480 × 800.
		int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		// Files are named with a two-digit count and the activity's class name, so they sort in
		// the order they were taken.
		File file = new File("target/screens", String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName()));
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	/**
	 * An interruption only ends this wait early; the settle loop carries on.
	 */
	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
