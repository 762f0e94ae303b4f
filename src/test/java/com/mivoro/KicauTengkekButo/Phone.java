package com.mivoro.KicauTengkekButo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the phone's part for the app's services, which Robolectric does not run by itself: it
 * builds each service once, answers the screens' binds with the service's own binder, and hands
 * every started intent to its service. Also sets the host's own settings: a media decoder that
 * gives each track the same length, and mounted external storage.
 */
final class Phone
{
	static final int TRACK_MILLIS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<String, Service>();

	Phone()
	{
		// Every data source reports TRACK_MILLIS as its length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// Mounted, so code that checks the external storage state goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The screens bind AudioService with their start or play intent, and the cache service
		// with a plain intent for it.
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		// AudioService binds match on component name, whatever the intent. The cache service's
		// bind matches only this exact intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
				service(AudioCacheService.class).onBind(cacheIntent));
	}

	/**
	 * The eleven playlist screens, as parameters for the tests that run on each.
	 */
	static Collection<Object[]> screens()
	{
		// Simple class names in this package; open prefixes the package name.
		return Arrays.asList(new Object[][] { { "Audio113338" }, { "Audio113339" }, { "Audio113342" }, { "Audio113345" }, { "Audio113346" }, { "Audio113341" }, { "Audio113343" }, { "Audio113347" }, { "Audio113344" }, { "Audio113348" }, { "Audio113340" } });
	}

	/**
	 * Launches the named screen the way the launcher does: created, started and resumed.
	 */
	ActivityController<? extends Activity> open(String screen) throws ClassNotFoundException
	{
		return Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		// One instance per class, so binds, started intents and the tests' checks all reach the
		// same object.
		return (T)services.computeIfAbsent(serviceClass.getName(), name -> Robolectric.buildService(serviceClass).create().get());
	}

	/**
	 * Runs posted work and broadcasts, and each started service intent, until nothing is left.
	 */
	void settle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		// Delivering an intent can start more services, so the loop runs until none is queued.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void deliver(Intent intent)
	{
		try
		{
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			// Robolectric records binds as starts too: the app starts its bound services with an
			// action, and binds the cache service with none.
			if (!(service instanceof IntentService) && (intent.getAction() == null))
			{
				return;
			}
			if (service instanceof IntentService)
			{
				// onHandleIntent is protected. Calling it runs the intent on the test thread, at
				// once, instead of on the service's worker thread.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
			else
			{
				// Every start uses startId 1.
				service.onStartCommand(intent, 0, 1);
			}
		}
		catch (ReflectiveOperationException e)
		{
			// An unknown service class, or no onHandleIntent to call, fails the test.
			throw new AssertionError(e);
		}
	}
}
