/*
 * The start command's host: plays the part of Android and the device for one run of the app
 * under Robolectric. It starts the process (the Application from the manifest), launches
 * MainActivity from a launcher intent, or a VIEW intent when launch.uri is given, through create,
 * start and resume, waits for the installer, creates the video surface and, as the device's GL
 * thread would, calls the renderer's surface and frame callbacks. It then sends the keys named in
 * launch.keys (KeyEvent names without KEYCODE_, comma-separated), drawing a frame after each, and
 * stops and destroys the activity unless the app ended its process first. The engine stand-in
 * prints every call it receives. Run it with the README's start command.
 */
package host;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.apple.atve.amazon.appletv.App;
import com.apple.atve.amazon.appletv.MainActivity;
import com.apple.atve.amazon.appletv.R;

import app.luna.LunaRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static final int WIDTH = 1920;
    private static final int HEIGHT = 1080;

    private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> null);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean processEnded() {
        return ShadowProcess.wasKilled(Process.myPid());
    }

    private void onGlThread(Runnable work) throws Exception {
        glThread.submit(work).get();
        idle();
    }

    private void drawFrame(LunaRenderer renderer) throws Exception {
        onGlThread(() -> renderer.onDrawFrame(gl));
    }

    @Test
    public void run() throws Exception {
        Device.setUp();
        String uri = System.getProperty("launch.uri", "");
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();

        long end = System.currentTimeMillis() + 30000;
        while (App.getApp().state == App.AppState.STATE_UPDATING_APP && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        System.out.println("host: app state " + App.getApp().state);
        if (App.getApp().state != App.AppState.STATE_RUNNING) {
            return;
        }

        SurfaceView video = activity.findViewById(R.id.videoSurface);
        SurfaceHolder holder = video.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, WIDTH, HEIGHT);
        }
        idle();

        LunaRenderer renderer = App.getApp().eventDispatcher;
        onGlThread(() -> {
            renderer.onSurfaceCreated(gl, null, WIDTH, HEIGHT);
            renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
        });
        drawFrame(renderer);

        for (String key : System.getProperty("launch.keys", "").split(",")) {
            if (key.isBlank() || processEnded()) {
                continue;
            }
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
            System.out.println("host: key " + key.trim() + " (" + code + ")");
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            idle();
            drawFrame(renderer);
        }

        if (processEnded()) {
            System.out.println("host: the app ended its process");
        } else {
            controller.pause().stop().destroy();
            System.out.println("host: activity destroyed");
        }
        glThread.shutdown();
    }
}
