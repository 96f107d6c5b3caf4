package com.taltaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.telecom.TelecomManager;

import com.taltaren.call.TaltarenConnectionService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelecomManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The Android system's part under Robolectric, for the start and the tests: it starts the relay,
 * creates the services that the app starts (handing their binders to bindService), runs the
 * activities that the app starts as a task stack (lifecycle, onNewIntent, results) and hands
 * permission answers back. Robolectric itself creates SingleApplication from the manifest.
 * Use it as a JUnit rule: each test starts from a fresh app data directory.
 */
public class Host extends ExternalResource {

	private Application mApp;
	private final Map<ComponentName, ServiceController<? extends Service>> mServices = new HashMap<>();
	private final List<Task> mStack = new ArrayList<>();
	/** The connections bound before the process ended; null while it runs. */
	private Set<ServiceConnection> mBoundBeforeKill;
	private int mStartId = 0;
	private Intent mOutside;

	/** One activity on the stack, with what it was started for. */
	private static final class Task {
		final ActivityController<? extends Activity> controller;
		final Task source;
		final int requestCode;

		Task(ActivityController<? extends Activity> controller, Task source, int requestCode) {
			this.controller = controller;
			this.source = source;
			this.requestCode = requestCode;
		}
	}

	@Override
	protected void before() throws Exception {
		stub.relay.Relay.start();
		AndroidKeyStoreStandIn.install();
		Devices.install(RuntimeEnvironment.getApplication());
		// Alarms go off as the clock passes, as on a device.
		ShadowAlarmManager.setAutoSchedule(true);
		mApp = RuntimeEnvironment.getApplication();
		// As on a phone, unbinding calls no onServiceDisconnected.
		shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
		// Telecom, with the app's ConnectionService bound, creates the connections that the app asks
		// it for, and lets the app place calls as a phone's does.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELECOM, true);
		ShadowTelecomManager telecom = shadowOf(mApp.getSystemService(TelecomManager.class));
		telecom.setConnectionService(Robolectric.setupService(TaltarenConnectionService.class));
		telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
		telecom.setIsOutgoingCallPermitted(true);
		settle();
	}

	@Override
	protected void after() {
		kill();
	}

	/** The app's process ends, as when the system kills it: its screens and services go, its files stay. */
	public void kill() {
		for (int i = mStack.size() - 1; i >= 0; i--) {
			try {
				mStack.get(i).controller.pause().stop().destroy();
			} catch (RuntimeException ignore) {
			}
		}
		mStack.clear();
		mBoundBeforeKill = new HashSet<>(shadowOf(mApp).getBoundServiceConnections());
		for (Map.Entry<ComponentName, ServiceController<? extends Service>> service : mServices.entrySet()) {
			service.getValue().destroy();
			// A bind made before the next process creates the service gets its binder only then.
			shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service.getKey()), service.getKey(), null);
		}
		mServices.clear();
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(mApp).getNextStartedService() != null || shadowOf(mApp).getNextStartedActivity() != null) {
			// what the ended process asked for goes with it
		}
	}

	/** The app is installed anew: the process ends and the app's data directory is emptied. */
	public void reinstall() {
		kill();
		File data = mApp.getDataDir();
		File[] prefs = new File(data, "shared_prefs").listFiles();
		for (File file : prefs == null ? new File[0] : prefs) {
			mApp.getSharedPreferences(file.getName().replace(".xml", ""), 0).edit().clear().commit();
		}
		delete(new File(data, "databases"));
		delete(mApp.getFilesDir());
		delete(mApp.getNoBackupFilesDir());
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			delete(child);
		}
		file.delete();
	}

	public Application app() {
		return mApp;
	}

	/** Starts the launcher activity as the home screen does. */
	public Activity launch() {
		Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		return launch(intent);
	}

	/** Starts an activity from outside the app (a notification, another app) and settles. */
	public Activity launch(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent, null, -1);
		settle();
		return top();
	}

	/** The user leaves the app (Home, or the screen goes off): the top screen stops. */
	public void leave() {
		mStack.get(mStack.size() - 1).controller.pause().stop();
		settle();
	}

	/** The user comes back to the app (or the screen goes on): the top screen starts again. */
	public void comeBack() {
		mStack.get(mStack.size() - 1).controller.restart().resume();
		settle();
	}

	/** The last intent that went to another app's screen, or null. */
	public Intent outside() {
		return mOutside;
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = mServices.get(new ComponentName(mApp, cls));
		return controller == null ? null : (T) controller.get();
	}

	/**
	 * Runs the main looper and does the system's part (services, activities, results,
	 * permissions) until nothing more happens.
	 */
	public void settle() {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!startServices() && !startActivities() && !answerPermissions() && !finishActivities()
					&& !Devices.createSurfaces(top())) {
				return;
			}
		}
	}

	/**
	 * Lets time pass, in real time and on the main looper's clock together, until the condition
	 * holds; fails after timeoutMs.
	 */
	public void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Lets ms pass on the main looper's clock, with the system's part done after. */
	public void pass(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	private boolean startServices() {
		ShadowApplication app = shadowOf(mApp);
		boolean changed = false;
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			changed = true;
			ComponentName name = resolveService(intent);
			ServiceController<? extends Service> controller = mServices.get(name);
			if (controller == null) {
				controller = create(name, intent);
			}
			controller.withIntent(intent).startCommand(0, ++mStartId);
		}
		while ((intent = app.getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = mServices.remove(resolveService(intent));
			if (controller != null) {
				changed = true;
				controller.destroy();
			}
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> create(ComponentName name, Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name.getClassName());
			ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
			mServices.put(name, controller);
			IBinder binder = controller.get().onBind(intent);
			// Each bind gets the binder of the service it names.
			shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
			if (mBoundBeforeKill != null) {
				// BIND_AUTO_CREATE: connections bound while the service was not running get it now.
				for (ServiceConnection connection : new ArrayList<>(shadowOf(mApp).getBoundServiceConnections())) {
					if (!mBoundBeforeKill.contains(connection) && !shadowOf(mApp).getUnboundServiceConnections().contains(connection)) {
						connection.onServiceConnected(name, binder);
					}
				}
				mBoundBeforeKill = null;
			}
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private ComponentName resolveService(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	private boolean startActivities() {
		boolean changed = false;
		while (true) {
			Intent intent;
			int requestCode = -1;
			Task source = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
			if (source != null) {
				ShadowActivity.IntentForResult started = shadowOf(source.controller.get()).getNextStartedActivityForResult();
				if (started == null) {
					return changed;
				}
				shadowOf(mApp).getNextStartedActivity();
				intent = started.intent;
				requestCode = started.requestCode;
			} else {
				intent = shadowOf(mApp).getNextStartedActivity();
				if (intent == null) {
					return changed;
				}
			}
			changed = true;
			startActivity(intent, source, requestCode);
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent, Task source, int requestCode) {
		ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
		if (info == null || !mApp.getPackageName().equals(info.activityInfo.packageName)) {
			// Another app's screen (system settings, a chooser, a picker): only the document
			// picker answers, with what the user picks there.
			mOutside = intent;
			if (source != null && requestCode >= 0) {
				Intent answer = Devices.answer(intent);
				shadowOf(source.controller.get()).callOnActivityResult(requestCode,
						answer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
			}
			return;
		}
		String cls = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
		Intent explicit = new Intent(intent).setComponent(new ComponentName(mApp.getPackageName(), info.activityInfo.name));
		int flags = intent.getFlags();
		if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
			for (int i = mStack.size() - 1; i >= 0; i--) {
				Task task = mStack.get(i);
				if (!task.controller.get().getComponentName().equals(explicit.getComponent())) {
					continue;
				}
				boolean onTop = i == mStack.size() - 1;
				if (!onTop && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
					break;
				}
				while (mStack.size() - 1 > i) {
					Task above = mStack.remove(mStack.size() - 1);
					above.controller.pause().stop().destroy();
				}
				task.controller.pause().newIntent(explicit);
				if (!onTop) {
					task.controller.restart();
				}
				task.controller.resume();
				return;
			}
		}
		try {
			Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(cls);
			Task below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
			if (below != null) {
				below.controller.pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, explicit);
			Task task = new Task(controller, source, requestCode);
			mStack.add(task);
			controller.setup();
			if (below != null && !below.controller.get().isFinishing()) {
				below.controller.stop();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean finishActivities() {
		boolean changed = false;
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Task task = mStack.get(i);
			Activity activity = task.controller.get();
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				continue;
			}
			changed = true;
			boolean onTop = i == mStack.size() - 1;
			mStack.remove(i);
			if (!activity.isDestroyed()) {
				task.controller.pause();
			}
			if (task.source != null && task.requestCode >= 0 && mStack.contains(task.source)) {
				ShadowActivity finished = shadowOf(activity);
				shadowOf(task.source.controller.get()).callOnActivityResult(task.requestCode,
						finished.getResultCode(), finished.getResultIntent());
			}
			if (onTop && !mStack.isEmpty()) {
				Task back = mStack.get(mStack.size() - 1);
				if (!back.controller.get().isFinishing()) {
					back.controller.restart().resume();
				}
			}
			if (!activity.isDestroyed()) {
				task.controller.stop().destroy();
			}
		}
		return changed;
	}

	private final Map<Activity, Object> mAnswered = new HashMap<>();

	/** Answers a permission request with what the user has granted (grantPermissions). */
	private boolean answerPermissions() {
		if (mStack.isEmpty()) {
			return false;
		}
		Activity activity = top();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || mAnswered.get(activity) == request) {
			return false;
		}
		mAnswered.put(activity, request);
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		return true;
	}
}
