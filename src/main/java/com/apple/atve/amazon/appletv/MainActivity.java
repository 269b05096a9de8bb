/*
 * Hosts a native rendering engine on an Android TV device: an OpenGL surface view sits over a
 * secure video surface, with a splash screen shown until the first frame is drawn. On first
 * launch, onCreate starts an AppInstaller whose state callbacks reach onStateChanged, which builds
 * the GL composition once an installed version exists. Static fields keep the installer and its
 * last state across activity instances, so a recreated activity either reattaches to an install in
 * progress or, if the app is already running, just rebuilds the GL view. Lifecycle callbacks
 * forward state events to the shared event dispatcher and skip most work once the app is
 * terminating. Media keys, HDMI, screensaver and media-route changes are routed to the shared
 * receiver and to native code.
 */
package com.apple.atve.amazon.appletv;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRouter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.apple.atve.amazon.appletv.iap.AmazonIapManager;
import com.apple.atve.generic.MultiTouchListener;
import com.apple.atve.generic.PlayerHelper;
import com.apple.atve.iap.IapNotAvailableHandler;
import com.apple.atve.luna.Native;

import app.amazon.audio.AmazonBroadcastReceiver;
import app.amazon.audio.MediaRouterCallback;
import app.core.LunaActivity;
import app.core.LunaApplication;
import app.luna.AppInstaller;
import app.luna.LunaRenderer;

import consent.ConsentListener;

import device.DisplayCapsController;
import device.DeviceUtils;
import device.HdmiBroadcastReceiver;

import gl.LunaGLSurfaceView;

import logging.Logger;

import java.io.File;

public class MainActivity extends LunaActivity
      implements AppInstaller.StateListener, SurfaceHolder.Callback, LunaRenderer.DestroyCallback, LunaRenderer.FrameCallback, HdmiBroadcastReceiver.DreamingStopListener {
    /**
     * Static so the installer survives activity recreation; onCreate reuses a non-null instance
     * instead of starting a new install, and onStateChanged nulls it once the install finishes or
     * fails.
     */
    private static AppInstaller appUpdater = null;
    /**
     * Last installer state seen; onStateChanged drops a repeated state. Static like appUpdater, so
     * a new activity instance does not handle a transition a second time.
     */
    private static AppInstaller.State updateState = AppInstaller.State.STATE_INVALID;
    private final int splashViewId = R.id.splashRoot;
    private LunaGLSurfaceView lunaView;
    private CapabilityRequestReceiver capabilityReceiver;
    private SurfaceView videoSurface;
    private PlayerHelper playerHelper;
    /**
     * Set when audio was playing as onPause ran during a screensaver, or by onDreamingStopped
     * under a device quirk; onResume reads it.
     */
    private boolean screensaverWasActive = false;
    private ConsentListener consentListener = null;
    private MediaRouter mediaRouter;
    /**
     * Registered per instance in onCreate and removed in onDestroy, so each activity has to
     * unregister its own callback.
     */
    MediaRouter.Callback mediaRouterCallback = null;

    /**
     * Calls hideSplash directly on the calling thread; the only caller shown, onFrameDrawn, wraps
     * it in runOnUiThread.
     */
    static void hideSplashFromAnyThread(final MainActivity activity) {
        activity.hideSplash();
    }

    /**
     * Chooses the in-app purchase handler by the package that installed the app: one installer
     * name gives AmazonIapManager, and anything else, including a null installer, gives the
     * handler for purchases that are not available.
     */
    private void initIapHandler() {
        PackageManager pm = this.getPackageManager();
        try {
            final String pkgName = this.getPackageName();
            PackageInfo pInfo = pm.getPackageInfo(pkgName, 0);
            String pkgInstaller = pm.getInstallerPackageName(pkgName);
            if (pkgInstaller != null && pkgInstaller.equals("com.amazon.venezia")) {
                iapManager = new AmazonIapManager();
            } else {
                iapManager = new IapNotAvailableHandler();
                Logger.info("Lifecycle", "Looks like Application has been side loaded. Package installer: " + pkgInstaller);
            }
            Logger.info("Lifecycle", "Application version code: " + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ne) {
            Logger.error("Lifecycle", "Exception while querying for package information : ", ne);
        } finally {
            // Runs even when the package lookup throws, so the inherited iapManager is never null
            // when onCreate calls initialize right after this.
            if (iapManager == null)
                iapManager = new IapNotAvailableHandler();
        }
    }

    /**
     * Detaches the splash view and clears the frame callback so onFrameDrawn stops firing. A
     * second call finds no splash view and only clears the callback again.
     */
    private void hideSplash() {
        RelativeLayout splash = findViewById(splashViewId);
        if (splash != null) {
            splash.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) splash.getParent();
            parent.removeView(splash);
        }
        App.getApp().eventDispatcher.setFrameCallback(null);
    }

    /**
     * The state is set to terminating before finish so that the lifecycle callbacks started by
     * finish see it and skip their renderer work.
     */
    private void exitApp() {
        App.getApp().state = App.AppState.STATE_TERMINATING;
        finish();
        cleanup();
    }

    /**
     * The argument only gates the launch: it is the installed version string, and a null or empty
     * value means nothing is built. The app id comes from the installer's install root, so
     * appUpdater must still be non-null here.
     */
    private void launchLuna(String installDir){
        System.out.println("MainActivity::launchLuna()");
        if (installDir != null && !installDir.isEmpty()) {
            System.out.println("Launch app (" + installDir + ")");
            App.getApp().eventDispatcher.setAppId(appUpdater.getInstallRoot());
            setupLunaComposition();
        }
    }

    /**
     * Maps next and previous to fast-forward and rewind. For example, a KEYCODE_MEDIA_NEXT event
     * is rebuilt with the same times, action, repeat count, meta state, device, scan code, flags
     * and source, but with KEYCODE_MEDIA_FAST_FORWARD. Any other key leaves lunaKeyCode at -1 and
     * returns false, so the caller passes it to the superclass.
     */
    private boolean translateMediaKey(int androidKeyCode, KeyEvent event, boolean down)
    {
        boolean dispatched = false;
        int lunaKeyCode = -1;

        switch (androidKeyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                lunaKeyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                lunaKeyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
                break;
        }

        if (lunaKeyCode != -1) {
            dispatched = dispatchNativeKey(lunaKeyCode, new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), lunaKeyCode, event.getRepeatCount(), event.getMetaState(),
                    event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource()), down);
        }

        return dispatched;
    }

    /**
     * Builds the GL view that the event dispatcher renders into: an OpenGL ES 2 context with 8-bit
     * RGBA, a 16-bit depth buffer and no stencil.
     */
    private void setupLunaComposition() {
        System.out.println("MainActivity::setupLunaComposition()");

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lunaView = new LunaGLSurfaceView(this, true);
        lunaView.setEGLContextClientVersion(2);
        lunaView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        lunaView.setRenderer(App.getApp().eventDispatcher);

        RelativeLayout ll = findViewById(R.id.root1);

        // A translucent media-overlay surface composites above the video surface from the layout,
        // so transparent pixels let video show through the UI.
        lunaView.setZOrderMediaOverlay(true);
        lunaView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Index -1 appends the view last, on top of the layout's existing children.
        ll.addView(lunaView, -1, lp);

        lunaView.setOnTouchListener(new MultiTouchListener());
        lunaView.setFocusableInTouchMode(true);
        lunaView.setFocusable(true);
        lunaView.requestFocus();
    }

    /**
     * Registers this activity as the frame callback, so the first frame drawn by the renderer
     * reaches onFrameDrawn, which removes the splash.
     */
    private void showSplash() {
        RelativeLayout splash = findViewById(splashViewId);
        if (splash != null) {
            splash.setVisibility(View.VISIBLE);
        }
        App.getApp().eventDispatcher.setFrameCallback(this);
    }

    @Override
    protected void startTextToSpeech() {
        super.startTextToSpeech();
        deviceProperties.updateAccessibilityStatus();
    }

    /**
     * Callable from any thread; exitApp touches views and finishes the activity, so it is posted
     * to the UI thread.
     */
    public void exitAppByUser() {
        Logger.debug("Lifecycle", "User Initiated App Exit");
        runOnUiThread(() -> MainActivity.this.exitApp());
    }

    @Override
    public void onStateChanged(AppInstaller.UpdateState state) {
        // Compares against the static last state, so repeated notifications of the same state do
        // nothing.
        if (updateState.equals(state.state))
            return;

        updateState = state.state;

        switch(updateState)
        {
            case STATE_CHECKING_VERSION:
                System.out.println("State Check Version");
                break;

            // No break here, so the deleting state prints both messages.
            case STATE_DELETING_PREVIOUS_APP:
                System.out.println("State Deleting Previous App");
            case STATE_DOWNLOADING_APP:
                System.out.println("State Extract App");
                break;

            case STATE_NO_UPDATE_FOUND:
            // Either outcome needs an installed version. With none, the app goes to the error
            // state; otherwise launchLuna builds the view and the state becomes running. In both
            // cases the listener is cleared and the static installer released.
            case STATE_APP_UPDATED: {
                App app = App.getApp();
                if (appUpdater.getInstalledVersion() == null) {
                    app.state = App.AppState.STATE_ERROR;
                    appUpdater.clearListener();
                    appUpdater = null;
                } else {
                    System.out.println("State DONE: " + appUpdater.getInstalledVersion());
                    // Must run before appUpdater is nulled, because launchLuna reads its install
                    // root.
                    launchLuna(appUpdater.getInstalledVersion());
                    app.state = App.AppState.STATE_RUNNING;
                    appUpdater.clearListener();
                    appUpdater = null;
                }
            }   break;

            // Shows a toast through the application context, then releases the installer just as
            // the terminal states above do.
            case STATE_ERROR: {
                Toast.makeText(LunaApplication.getAppContext(), "Error - try reinstalling ExampleVision", Toast.LENGTH_LONG).show();
                App app = App.getApp();
                app.state = App.AppState.STATE_ERROR;
                appUpdater.clearListener();
                appUpdater = null;
            }   break;

            case STATE_INVALID:
                System.out.println("State Invalid");
                break;
        }
    }

    @Override
    public void onRendererDestroyed() {
        exitAppByUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("Lifecycle", "onCreate");

        App app = App.getApp();
        app.setCurrentActivity(this);

        // A new instance created while terminating sets itself as current and stops; the lifecycle
        // methods below check the same state and skip their work.
        if (app.state == App.AppState.STATE_TERMINATING) {
            Logger.debug("Lifecycle", "onCreate called when App is terminating: Ignoring.");
            return;
        }

        if (savedInstanceState != null) {
            Logger.debug("Lifecycle", "onCreate called with savedInstanceState: " + savedInstanceState);
        } else {
            Logger.debug("Lifecycle", "onCreate called  ");
        }

        app.eventDispatcher.onNewIntent(getIntent());
        app.eventDispatcher.setDestroyCallback(this);
        setContentView(R.layout.activity_main_luna);

        showSplash();

        videoSurface = findViewById(R.id.videoSurface);
        videoSurface.setSecure(true); // Prevents screen capture of the video surface
        SurfaceHolder holder = videoSurface.getHolder();
        holder.addCallback(this);

        deviceProperties = new AmazonDeviceProperties(this);
        Native.registerDeviceProperties(deviceProperties);

        // When the app is already running, only the GL view is rebuilt, and app.receiver left by
        // the earlier instance is reused. Otherwise decoder capabilities are reported and the
        // install is started or reattached.
        if (app.state.equals(App.AppState.STATE_RUNNING)) {
            Logger.debug("Lifecycle","onCreate: restore app");
            setupLunaComposition();
        } else {
            Logger.debug("Lifecycle", "onCreate: create app");
            if (app.state.equals(App.AppState.STATE_UNINITIALISED)) {
                System.out.println("First instance of MainActivity");
            }

            reportDecoderCaps(deviceProperties);

            // A null installer means no install is in progress, so external install directories
            // are cleared and a new installer targets internal files. A non-null one belongs to an
            // earlier instance and only gets this activity as its listener.
            if (appUpdater == null) {
                AppInstaller.clearInstalls(ContextCompat.getExternalFilesDirs(this, null));
                appUpdater = new AppInstaller(this, new File[]{getFilesDir()});
                app.state = App.AppState.STATE_UPDATING_APP;
            }
            appUpdater.setListener(this);

            DisplayCapsController dispCapsController = new DisplayCapsController(this, deviceProperties, true);
            app.receiver = new AmazonBroadcastReceiver(deviceProperties, this, dispCapsController);
        }

        app.eventDispatcher.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_CREATED);
        capabilityReceiver = new CapabilityRequestReceiver();
        capabilityReceiver.register(MainActivity.this);
        Context ctx = app.getApplicationContext();

        app.receiver.setDreamListener(this);

        // Register for HDMI audio plug broadcasts
        IntentFilter hdmiAudioPlugIntentFilter = new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        // The HDMI plug broadcast is sticky, so registering returns the current state when one
        // exists. With no sticky intent, an unplugged intent (state 0) is built by hand so the
        // receiver still starts from a known UNKNOWN state.
        if (DeviceUtils.registerReceiverCompat(this, app.receiver, hdmiAudioPlugIntentFilter) == null) {
            // Sticky broadcast isn't present so this is a device without HDMI.
            Logger.debug("caps", "Device does not appear to have HDMI");
            Intent i = new Intent();
            i.setAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            i.putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0);
            app.receiver.onPlugStateChanged(i, HdmiBroadcastReceiver.AudioPlugState.UNKNOWN);
        }

        // Screensaver start and stop plus a vendor state-change action all go to the same
        // receiver, which backs isDreaming and isAirplayForeground.
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction(Intent.ACTION_DREAMING_STARTED);
        itFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        itFilter.addAction("amazon.intent.action.ap.STATE_CHANGE");
        DeviceUtils.registerReceiverCompat(this, app.receiver, itFilter);

        playerHelper = PlayerHelper.getInstance(this.videoSurface, this, app.receiver);

        Logger.debug("caps", "Added MediaRouterCallback");

        mediaRouterCallback = new MediaRouterCallback(ctx, app.receiver.getCapsController());
        mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mediaRouterCallback);

        // The handler has to be chosen before initialize is called on it; initIapHandler makes
        // sure it is not null.
        initIapHandler();
        iapManager.initialize(this);

        consentListener = new ConsentListener(getApplicationContext());

        if (deviceProperties.hasBuiltinDisplay()) {
            deviceProperties.registerVolumeChangedReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("Lifecycle", "onDestroy");
        super.onDestroy();
        // onCreate adds a new callback for each instance.
        mediaRouter.removeCallback(mediaRouterCallback);
        cleanup();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only remapped keys are used here; the rest go to the superclass. onStop uses this path
        // to send a STOP key.
        if (translateMediaKey(keyCode, event, true)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (translateMediaKey(keyCode, event, false)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent i) {
        Logger.debug("Lifecycle", "onNewIntent");
        super.onNewIntent(i);
        App.getApp().eventDispatcher.onNewIntent(i);
    }

    @Override
    protected void onPause() {
        Logger.debug("Lifecycle", "onPause");
        // The terminating and audio-focus checks return early, after calling the superclass, and
        // skip the paused state event.
        capabilityReceiver.register(MainActivity.this);
        if (App.getApp().state == App.AppState.STATE_TERMINATING) {
            Logger.debug("Lifecycle", "Process is terminating. Return after calling Super");
            super.onPause();
            return;
        }

        if (!playerHelper.hasAudioFocus()) {
            super.onPause();
            return;
        }

        // The flag is reset each time the screensaver is seen here and set again only if the
        // AudioTrack reports PLAYSTATE_PLAYING.
        if (App.getApp().receiver.isDreaming()) {
            Logger.debug("Lifecycle", "Screensaver active in onPause.");
            screensaverWasActive = false;
            int currentPlaybackState = playerHelper.getAudioTrackPlayState();
            if (currentPlaybackState == AudioTrack.PLAYSTATE_PLAYING) {
                // remember that audio was playing
                screensaverWasActive = true;
            }
        }

        App.getApp().eventDispatcher.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_PAUSED);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug("Lifecycle", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("Lifecycle", "onResume");

        if (App.getApp().state == App.AppState.STATE_TERMINATING) {
            Logger.debug("Lifecycle", "app is terminating. So, returning from onResume");
            return;
        }

        consentListener.refresh();
        playerHelper.setMediaSessionActive(true);
        App.getApp().eventDispatcher.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_RESUMED);

        if (screensaverWasActive && !App.getApp().receiver.isDreaming()) {
            Logger.debug("Lifecycle", "Screensaver active in onResume.");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("Lifecycle", "onStart");

        if (App.getApp().state == App.AppState.STATE_TERMINATING) {
            Logger.debug("Lifecycle", "onStart: Application Terminating. Not proceeeding.");
            return;
        }

        // lunaView is null until the install finishes, so the GL view is resumed only once it
        // exists.
        if (lunaView != null)
            lunaView.onResume();
        App.getApp().receiver.onStarted();
        App.getApp().eventDispatcher.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_RUNNING);
        startTextToSpeech();
    }

    @Override
    protected void onStop() {
        Logger.debug("Lifecycle", "onStop");
        // The media session is turned off before the terminating check, so it happens even when
        // the renderer is skipped.
        playerHelper.setMediaSessionActive(false);

        if (App.getApp().state == App.AppState.STATE_TERMINATING) {
            Logger.debug("Lifecycle", "Not calling Renderer. ");
            super.onStop();
            return;
        }

        App.getApp().eventDispatcher.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_STOPPED);
        App.getApp().receiver.onStopped();
        final AmazonBroadcastReceiver receiver = (AmazonBroadcastReceiver) App.getApp().receiver;
        // STOP is not in translateMediaKey's mapping, so both synthetic events fall through to the
        // superclass key handlers rather than being dispatched as remapped native keys.
        if (receiver.isAirplayForeground()) {
             Logger.debug("Lifecycle", "Another fairplay app is running. Stop player.");

            // Stop playback by sending a media STOP key press.
            onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
            onKeyUp(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
        }
        stopTextToSpeech();
        if (lunaView != null) {
            Logger.debug("Lifecycle", "Pausing the view .");
            lunaView.onPause();
        }
        super.onStop();
    }

    /*
     *
     * FrameCallback Interface
     */
    @Override
    public void onFrameDrawn() {
        // The renderer calls this off the UI thread, so removing the splash is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.hideSplashFromAnyThread(MainActivity.this);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug("Lifecycle","VideoSurface changed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("Lifecycle", "Created videoSurface");
        SurfaceHolder videoSurfaceHolder = videoSurface.getHolder();
        // Only the video surface's holder is handled; callbacks for any other holder are ignored.
        if (holder == videoSurfaceHolder) {
            Logger.debug("Lifecycle", "Lifecycle: Found videoSurface - activity state " + getLifecycle().getCurrentState().toString());
            // The helper is marked alive before native code gets the surface, then the network
            // connectivity receiver is registered.
            playerHelper.setSurfaceDestroyed(false);
            Native.mediaRegisterVideo(holder.getSurface(), playerHelper);
            deviceProperties.registerNetworkConnectivityReceiver();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        SurfaceHolder videoSurfaceHolder = videoSurface.getHolder();
        // The helper is marked destroyed and the renderer told before native code gets null in
        // place of the surface.
        if (holder == videoSurfaceHolder) {
            Logger.debug("Lifecycle", "Destroyed videoSurface");
            playerHelper.setSurfaceDestroyed(true);
            App.getApp().eventDispatcher.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_SURFACE_DESTROYED);
            Native.mediaRegisterVideo(null, playerHelper);
        }
    }

    @Override
    public void onDreamingStopped() {
        // With the screensaver-resume quirk, a dream ending counts as the screensaver having been
        // active, which onResume then checks.
        if (deviceProperties.hasQuirk(AmazonDeviceProperties.QUIRK_FLAG_FORCE_RESUME_ON_LEAVING_SCREENSAVER)) {
            screensaverWasActive = true;
        }
    }
}
