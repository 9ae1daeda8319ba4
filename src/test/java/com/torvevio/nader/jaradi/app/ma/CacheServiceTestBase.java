package com.torvevio.nader.jaradi.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests: starts and binds AudioCacheService, runs the services that it
 * starts with the intents it started them with, and listens to its AudioCache broadcasts as an app
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CacheServiceTestBase
{
    static final String ACTION = "com.torvevio.nader.jaradi.app.ma.AudioCache.action.";
    static final String BROADCAST = "com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.";
    static final String EXTRA = "com.torvevio.nader.jaradi.app.ma.extra.";
    static final String A = "http://example.org/audio/a.mp3";
    static final String B = "http://example.org/audio/b.mp3";

    Application application;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    final List<Intent> received = new ArrayList<>();
    private int startId = 1;

    @Before
    public void listen()
    {
        this.application = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR" })
            filter.addAction(BROADCAST + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.application.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Creates the service, starts it with START and binds it, as Android does, and returns the
     * service that the binder hands back.
     */
    @SuppressWarnings("unchecked")
    AudioCacheService startCacheService()
    {
        Intent start = action("START");
        this.controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, this.startId++);
        this.service = ((ServiceBinder<AudioCacheService>) this.controller.get().onBind(start)).getService();
        return this.service;
    }

    Intent action(String action)
    {
        return new Intent(this.application, AudioCacheService.class).setAction(ACTION + action);
    }

    void send(Intent intent)
    {
        this.controller.withIntent(intent).startCommand(0, this.startId++);
    }

    void send(String action, String extra, String value)
    {
        send(action(action).putExtra(EXTRA + extra, value));
    }

    /**
     * Runs the next service that was started, which has to be of the given class, with its intent.
     */
    <T extends Service> ServiceController<T> runStarted(Class<T> serviceClass)
    {
        Intent intent = shadowOf(this.application).getNextStartedService();
        if (intent == null)
            fail("no service started");
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /**
     * A listener that records each status change as "key STATUS".
     */
    static CacheListener recorder(final List<String> heard)
    {
        return new CacheListener()
        {
            @Override
            public void onStatusChanged(String itemKey, CacheItem.Status status)
            {
                heard.add(itemKey + " " + status);
            }
        };
    }

    /**
     * Lets the main thread deliver broadcasts until one with the given AudioCache action arrives.
     */
    Intent await(String action)
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : this.received)
                if (intent.getAction().equals(BROADCAST + action))
                {
                    this.received.remove(intent);
                    return intent;
                }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + action + " broadcast");
    }
}
