package com.zalrerel.Elissa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app's services under Robolectric. There bindService creates and
 * binds the real service (robolectric.bindRealServices), but startService only records its
 * intent: the host hands each recorded intent to the running instance of its service, creating
 * one when none runs, and destroys an instance that stopped itself or was stopped, while it runs
 * the main looper. A bound instance that was started outlives its clients until it is stopped:
 * the host holds a binding of its own, which Robolectric counts as a client.
 */
final class Host {
	private static final String KEEP_ALIVE = "com.zalrerel.Elissa.Host.KEEP_ALIVE";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> started = new HashMap<String, Service>();
	private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
	private final Map<Service, Integer> seenStopIds = new HashMap<Service, Integer>();
	private final Map<Service, ServiceConnection> keptAlive = new HashMap<Service, ServiceConnection>();
	private int startId;

	/**
	 * Runs until the condition holds, at most timeoutMillis; returns whether it held.
	 */
	boolean until(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			step();
			if (condition.call()) {
				return (true);
			}
			if (System.currentTimeMillis() > end) {
				return (false);
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Runs for the given time, for work that has no end to wait for.
	 */
	void run(long millis) throws Exception {
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (false);
			}
		}, millis);
	}

	/**
	 * The running instance of a service, bound or started, or null.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) throws Exception {
		Service bound = bound(new ComponentName(this.app, serviceClass));
		return ((T) (bound != null ? bound : this.started.get(serviceClass.getName())));
	}

	/**
	 * Destroys every service the host started, as the system does when the app's process ends.
	 */
	void stopAll() {
		for (Service s : this.started.values()) {
			end(s);
		}
		this.started.clear();
	}

	private void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(this.app).getNextStoppedService()) != null) {
			destroy(this.started.get(intent.getComponent().getClassName()));
		}
		while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
			// Robolectric records every binding as a start too; the host's own is no start.
			if (!KEEP_ALIVE.equals(intent.getAction())) {
				deliver(intent);
			}
		}
		for (Service s : this.started.values().toArray(new Service[0])) {
			// The shadow marks stopSelf(startId) as stopped too: a new id stops the service only
			// when it is the last start's, as on Android; the mark alone is a stopSelf().
			ShadowService shadow = shadowOf(s);
			Integer seen = this.seenStopIds.put(s, shadow.getStopSelfId());
			boolean stopped = (seen != shadow.getStopSelfId()) ? shadow.getStopSelfId() == this.lastStartIds.get(s)
					: shadow.isStoppedBySelf();
			Field mark = ShadowService.class.getDeclaredField("selfStopped");
			mark.setAccessible(true);
			mark.setBoolean(shadow, false);
			if (stopped) {
				destroy(s);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		Service s = bound(intent.getComponent());
		if (s == null) {
			s = this.started.get(name);
		}
		if (s == null) {
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(name);
			s = Robolectric.buildService(serviceClass, intent).create().get();
			this.started.put(name, s);
			this.seenStopIds.put(s, 0);
		} else if (!this.started.containsValue(s) && !isBinding(intent)) {
			// Robolectric destroys a bound service when its last client unbinds.
			ServiceConnection keep = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName component, IBinder binder) {
				}

				@Override
				public void onServiceDisconnected(ComponentName component) {
				}
			};
			this.app.bindService(new Intent(KEEP_ALIVE).setComponent(intent.getComponent()), keep, 0);
			this.keptAlive.put(s, keep);
			this.started.put(name, s);
			this.seenStopIds.put(s, 0);
		}
		this.lastStartIds.put(s, ++this.startId);
		s.onStartCommand(intent, 0, this.startId);
	}

	private void destroy(Service s) {
		if (s != null && this.started.values().remove(s)) {
			this.lastStartIds.remove(s);
			this.seenStopIds.remove(s);
			end(s);
		}
	}

	/**
	 * A kept bound instance is released to Robolectric, which destroys it once no client is left.
	 */
	private void end(Service s) {
		ServiceConnection keep = this.keptAlive.remove(s);
		if (keep != null) {
			this.app.unbindService(keep);
		} else {
			s.onDestroy();
		}
	}

	/**
	 * The instance that Robolectric created for a binding; it keeps it in a private table.
	 */
	private Service bound(ComponentName component) throws Exception {
		Object record = record(component);
		return (record != null ? (Service) field(record, record.getClass(), "service") : null);
	}

	/**
	 * Whether the intent is one that a client bound the service with, which Robolectric also
	 * records as a start.
	 */
	private boolean isBinding(Intent intent) throws Exception {
		Object record = record(intent.getComponent());
		return (((Map<?, ?>) field(record, record.getClass(), "binders")).containsKey(new Intent.FilterComparison(intent)));
	}

	private Object record(ComponentName component) throws Exception {
		ShadowInstrumentation instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
		Object realBound = field(instrumentation, ShadowInstrumentation.class, "realBoundServices");
		Map<?, ?> records = (Map<?, ?>) field(realBound, realBound.getClass(), "records");
		return (records.get(component));
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return (f.get(owner));
	}
}
