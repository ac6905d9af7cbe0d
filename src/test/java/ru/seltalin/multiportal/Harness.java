package ru.seltalin.multiportal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the app as Android does, from the manifest's launcher entry, against the stand-in
 * server; afterwards pauses the activity (which cancels its timers) and stops the server.
 */
public final class Harness extends ExternalResource {
    /** The stand-in server's files, where the portal and the API both answer. */
    public static final File WWW = new File(System.getProperty("stubs.www", "stubs/www"));

    public StubServer server;
    public ActivityController<? extends Activity> controller;

    public void serve(File root) throws IOException {
        if (server != null) server.stop();
        server = new StubServer(root);
        server.useAsProxy();
    }

    public MainActivity launch(File root) throws Exception {
        serve(root);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup();
        return (MainActivity) controller.get();
    }

    @Override
    protected void after() {
        if (controller != null) controller.pause();
        if (server != null) server.stop();
    }

    public static void put(File root, String path, String body) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, where Volley answers and UI-thread work arrive, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static void idleFor(long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
    }
}
