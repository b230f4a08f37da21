package com.lantavel.shakira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric, which on its own neither runs a started service
 * nor binds a real one: the services the screens bind are real, and each intent the app starts a service with is
 * delivered to that service. Robolectric has no media decoder: every track it plays lasts three minutes. There is
 * no network either: the remote addresses of the app's data, whatever their host, are served from the files in
 * src/test/resources/remote by an HTTP server on 127.0.0.1, which the JVM's HTTP proxy setting points at.
 */
final class Host
{
    /**
     * Android prepares a managed dialog each time it shows it; Robolectric prepares it only when it creates it.
     * robolectric.properties names this shadow for every test, to have it prepared as on Android.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        /**
         * The Activity this shadow stands for, on which onPrepareDialog is called.
         */
        @RealObject private Activity activity;


        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args)
        {
            // ShadowActivity's map of the dialogs it has created. It has no entry the first time,
            // when super creates and prepares the dialog, so only later shows are prepared here,
            // before super shows the dialog.
            @SuppressWarnings("unchecked")
            Dialog dialog = ((Map<Integer, Dialog>) ReflectionHelpers.getField(this, "dialogForId")).get(id);
            if (dialog != null)
            {
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                        ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }

    /**
     * Three minutes in milliseconds, the length of every track these tests play.
     */
    static final int TRACK_MILLIS = 180000;

    private final Application app;
    private final HttpServer server;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The intents the screens bind services with, which Robolectric lists with the started ones. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /** The intents delivered to the services, in order. */
    final List<Intent> delivered = new ArrayList<>();


    Host(Application app) throws IOException
    {
        this.app = app;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context for every path. A request for /shakira/x.mp3 is served from the resource
        // /remote/shakira/x.mp3; a missing resource gets 404 with -1, meaning no body.
        server.createContext("/", exchange ->
        {
            try (InputStream in = Host.class.getResourceAsStream("/remote" + exchange.getRequestURI().getPath()))
            {
                if (in == null) { exchange.sendResponseHeaders(404, -1); }
                else
                {
                    byte[] body = in.readAllBytes();
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            }
            // Closed in both branches, since the 404 never opens a body stream.
            exchange.close();
        });
        server.start();
        // Plain http requests to any host now go through this server. A proxied request carries
        // the full URL, but only its path is used, so the host does not matter. https is not
        // covered.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bind(AudioService.class, "com.lantavel.shakira.audio.action.START");
        bind(AudioCacheService.class, (String) null);
    }


    /** Binds the intents for the service with the actions, as the screens bind it, to the running service. */
    private void bind(Class<? extends Service> type, String... actions)
    {
        for (String action : actions)
        {
            Intent intent = new Intent(action, null, app, type);
            // FilterComparison compares action, data, type, component and categories but not
            // extras, so runUntil can pick the bind intents out of the started ones.
            bindIntents.add(new Intent.FilterComparison(intent));
            // onBind is called on the instance that service creates, so screens bind to the same
            // service that receives the started intents.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service(type).onBind(intent));
        }
    }


    /** The running service of the type, created the first time it is asked for. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type)
    {
        // Only created. Intents reach it through runUntil.
        if (!services.containsKey(type)) { services.put(type, Robolectric.buildService(type).create()); }
        return (S) services.get(type).get();
    }


    /** Delivers the started intents and runs the main looper until the condition holds, for five seconds at most. */
    boolean runUntil(BooleanSupplier condition)
    {
        for (int round = 0; round < 500; round++)
        {
            for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                    started = shadowOf(app).getNextStartedService())
            {
                // Robolectric lists bind intents with the started ones; they are skipped and not
                // delivered again.
                if (bindIntents.contains(new Intent.FilterComparison(started))) { continue; }
                try
                {
                    Class<? extends Service> type = Class.forName(started.getComponent().getClassName(), true,
                            Host.class.getClassLoader()).asSubclass(Service.class);
                    delivered.add(started);
                    service(type).onStartCommand(started, 0, round);
                }
                catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after the looper has been idled.
            if (condition.getAsBoolean()) { return true; }
            // An interrupt ends the wait with false.
            try { Thread.sleep(10); }
            catch (InterruptedException e) { return false; }
        }
        return false;
    }


    /** Lets the started services and the background work they set off run for a while. */
    void settle()
    {
        // The condition holds after 500 ms of wall-clock time, well within runUntil's 500 rounds.
        final long until = System.currentTimeMillis() + 500;
        runUntil(() -> System.currentTimeMillis() > until);
    }


    /** Stops serving the remote addresses: from then on none can be reached. */
    void stopServing()
    { server.stop(0); }


    void destroy()
    {
        for (ServiceController<? extends Service> controller : services.values()) { controller.destroy(); }
        server.stop(0);
        // Cleared so later tests in the same JVM do not send http through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
