/*
 * Lets Robolectric tests run the app's services: each service class gets one ServiceController,
 * kept in services and made on the first get. Create the host before any screen binds, because the
 * constructor makes the two bindable services at once and registers their binders. Call run after
 * anything that may start a service, and call destroy once at the end.
 */
package com.zenvinia.quranpage30;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part for the app's services under Robolectric: one instance of each service, bound by
 * the screens' bind intents, started with the intents the app starts it with (an IntentService's
 * work is waited for), and the app's AsyncTasks run at once on their caller's thread.
 */
final class ServiceHost {
	/**
	 * Prefix of the bind actions, so P + "audio.action.START" is the full action.
	 */
	private static final String P = "com.zenvinia.quranpage30.";

	/**
	 * Keyed by the class passed to get; run finds a controller again through service.getClass(),
	 * which equals that key because buildService builds exactly that class.
	 */
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	/**
	 * A started intent that is filterEquals to one of these (same action, data, type, class and
	 * categories; extras are not compared) is skipped by run.
	 */
	private final List<Intent> binds = new ArrayList<>();
	/** The intents the app's services were started with, in order. */
	final List<Intent> started = new ArrayList<>();

	ServiceHost() {
		// Every AsyncTask's background work now runs inline on the thread that executes it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		bindable(AudioService.class, P + "audio.action.START");
		bindable(AudioCacheService.class, P + "AudioCache.action.START");
	}

	private void bindable(Class<? extends Service> service, String action) {
		// The service is created here, and its onBind is called once with a null intent; that one
		// binder answers every bindService whose intent matches this one.
		binds.add(new Intent(action, null, RuntimeEnvironment.getApplication(), service));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(binds.get(binds.size() - 1),
				new ComponentName(RuntimeEnvironment.getApplication(), service), get(service).onBind(null));
	}

	/** The service's one instance, created when first needed. */
	<S extends Service> S get(Class<S> service) {
		return service.cast(services.computeIfAbsent(service, s -> Robolectric.buildService(service).create()).get());
	}

	/** Starts each service the app asked for and waits till all is quiet (a bind is no start). */
	void run() {
		// The loop ends only when, after idling, no started-service intent is left. Idling first
		// lets work posted to the main looper, such as AsyncTask results, start services before
		// the queue is read.
		for (Intent intent; ; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null) return;
			if (binds.stream().anyMatch(intent::filterEquals)) continue;
			started.add(intent);
			Service service = get(ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName())
					.asSubclass(Service.class));
			// Flags are 0 and the startId is the count of starts so far across all services: 1, 2,
			// 3 and so on.
			services.get(service.getClass()).withIntent(intent).startCommand(0, started.size());
			if (service instanceof IntentService) {
				// An IntentService handles intents on its own looper, held in the framework's
				// private mServiceLooper field; idling it runs onHandleIntent before the next turn
				// of the loop.
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			}
		}
	}

	void destroy() {
		for (ServiceController<?> service : services.values()) {
			service.destroy();
		}
	}
}
