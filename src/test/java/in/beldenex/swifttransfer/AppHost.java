package in.beldenex.swifttransfer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.components.SocketService;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays Android's part for the tests: mounts the external storage, binds SocketService the way
 * the system does (create, then onBind), starts MainActivity, and answers its storage request as a
 * user who allows it.
 */
public final class AppHost {
    private static ServiceController<SocketService> service;

    private AppHost() {
    }

    public static ActivityController<MainActivity> start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent bind = new Intent(app, SocketService.class);
        service = Robolectric.buildService(SocketService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SocketService.class), service.get().onBind(bind));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        grantStorage(controller.get());
        idleUntil(() -> controller.get().getSocketService() != null
                && controller.get().getSocketService().getServer() != null
                && controller.get().getSocketService().getServer().getServerSocket() != null);
        return controller;
    }

    /** Closes the activity and then the service, as Android does when the app is closed. */
    public static void stop(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        service.destroy();
        idle();
    }

    /** Answers the storage request that MainActivity made, as a user who taps Allow. */
    public static void grantStorage(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads post to it meanwhile. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the work the app queued on AsyncTask's serial executor, then runs what it posted. */
    public static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        try {
            if (!done.await(15, TimeUnit.SECONDS)) throw new AssertionError("timed out");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    public static boolean hasStoragePermission() {
        return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
