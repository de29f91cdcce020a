/*
 * Drives services, async tasks and loopers for Robolectric tests from the test thread. The
 * constructor routes AsyncTask work into a paused executor, sets storage and media defaults,
 * clears the LocalBroadcastManager singleton, and replaces Robolectric's bind lookup with a map
 * that creates services on demand. Binds and started intents both obtain their service through
 * service(), so one instance per class serves both. settle() repeats idle, run and deliver steps
 * until a round finds nothing to do.
 */
package com.solnorex.onepieceringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part that Robolectric leaves to the caller, for the start command and the
 * tests: a bound service is created once and answers binds with its own binder; started services get each intent (an IntentService on its worker thread); async tasks
 * run; media sources play; the main looper is idled; all of it until nothing is pending. Call {@link #settle()} after
 * each step that may start or bind a service.
 */
public final class AppHost {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds one live instance per service class, keyed by class name. Entries are removed when a
   * service is stopped or an IntentService finishes a start, so the next use builds a fresh
   * instance.
   */
  private final Map<String, Service> running = new HashMap<String, Service>();
  /**
   * Bind intents seen by the lookup map, each waiting for its copy to appear among the started
   * services.
   */
  private final List<Intent> bindIntents = new ArrayList<Intent>();
  private final PausedExecutorService asyncTasks = new PausedExecutorService();
  /**
   * Incremented for every delivered start, so each onStartCommand gets its own id.
   */
  private int startId;

  public AppHost() {
    // From here on, AsyncTask work waits in asyncTasks until settle runs it, instead of running on
    // its own thread.
    ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
    // The device has its external storage mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The device's media: every source plays for half a second, like the shipped tones.
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(500, 0);
      }
    });
    // Robolectric answers a bind only with a binder it was given beforehand, looked up by the bind
    // intent. This map creates the intent's service on its first bind and hands over its binder.
    try {
      // The support library's broadcast manager is a static that would outlive this application.
      Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
      broadcasts.setAccessible(true);
      broadcasts.set(null, null);
      // The shadow behind the app's Instrumentation owns the private map of bind answers, which is
      // replaced below.
      Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
      Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
      field.setAccessible(true);
      final Constructor<?> wrapper = Class.forName(ShadowInstrumentation.class.getName()
          + "$ServiceConnectionDataWrapper").getConstructor(ComponentName.class, IBinder.class);
      wrapper.setAccessible(true);
      // Nothing is ever put into this map. Each lookup of a new key records the intent again and
      // calls onBind again, though service() reuses the same instance.
      field.set(instrumentation, new HashMap<Object, Object>() {
        @Override
        public Object getOrDefault(Object key, Object defaultValue) {
          if (containsKey(key)) {
            return get(key);
          }
          Intent intent = ((Intent.FilterComparison) key).getIntent();
          bindIntents.add(intent);
          ComponentName component = intent.getComponent();
          if (component == null) {
            // An intent without an explicit component gets the default value, so that bind finds
            // no binder.
            return defaultValue;
          }
          // Creates the service and runs its onCreate on its first bind.
          IBinder binder = service(serviceClass(component.getClassName())).onBind(intent);
          try {
            return wrapper.newInstance(component, binder);
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
          }
        }
      });
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Class<? extends Service> serviceClass(String name) {
    try {
      // A missing class becomes an IllegalStateException. A class that is not a Service throws
      // ClassCastException from asSubclass.
      return Class.forName(name).asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The running instance of a service, created on first use. */
  public <T extends Service> T service(Class<T> cls) {
    Service service = running.get(cls.getName());
    if (service == null) {
      // create() runs only onCreate; start commands arrive later through deliver.
      service = Robolectric.buildService(cls).create().get();
      running.put(cls.getName(), service);
    }
    return cls.cast(service);
  }

  /** Runs the activity to resumed, then settles. */
  public <A extends Activity> ActivityController<A> launch(Class<A> cls, Intent intent) {
    ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
    settle();
    return controller;
  }

  /** Delivers started and stopped services, runs async tasks and idles, until nothing is left. */
  public void settle() {
    // Each round idles the main looper, runs the queued async tasks, and drains the started and
    // stopped lists. The 200-round cap turns a cycle that never goes quiet into a failure instead
    // of an endless loop.
    for (int round = 0; round < 200; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean worked = asyncTasks.runAll() > 0;
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        if (!isBindIntent(intent)) {
          deliver(intent);
        }
        // A bind's copy counts as work too, so one more round runs after it.
        worked = true;
      }
      while ((intent = shadowOf(app).getNextStoppedService()) != null) {
        // A stopped service is removed from the map before onDestroy, so a later start creates a
        // new instance. A service that was never created is skipped.
        Service service = running.remove(intent.getComponent().getClassName());
        if (service != null) {
          service.onDestroy();
        }
        worked = true;
      }
      if (!worked) {
        return;
      }
    }
    throw new IllegalStateException("services still pending after 200 rounds");
  }

  /** Robolectric lists a bind's intent among the started ones too: it is no start command. */
  private boolean isBindIntent(Intent intent) {
    for (int i = 0; i < bindIntents.size(); i++) {
      // filterEquals ignores extras, and only the first match is consumed, so a second identical
      // start after one bind is still delivered.
      if (bindIntents.get(i).filterEquals(intent)) {
        bindIntents.remove(i);
        return true;
      }
    }
    return false;
  }

  private void deliver(Intent intent) {
    try {
      Class<? extends Service> cls = serviceClass(intent.getComponent().getClassName());
      Service service = service(cls);
      // ++startId gives this start a new id, which is compared below with the id the service
      // passed to stopSelf.
      service.onStartCommand(intent, 0, ++startId);
      if (service instanceof IntentService) {
        // IntentService queues the intent on its own worker looper. Idling that looper here runs
        // onHandleIntent before deliver returns.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
      }
      // An IntentService that stopped itself for this start id is dropped and destroyed here, so
      // its next intent builds a new instance.
      if (service instanceof IntentService && (shadowOf(service).isStoppedBySelf()
          || shadowOf(service).getStopSelfId() == startId)) {
        running.remove(cls.getName());
        service.onDestroy();
      }
      // Idles the main looper so whatever the service posted there, such as local broadcasts, is
      // dispatched before the next intent.
      shadowOf(Looper.getMainLooper()).idle();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
