package gl;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeProvider;

import app.core.LunaActivity;
import app.view.ModdedGLSurfaceView;

import com.apple.atve.generic.LunaAccessibilityNodeProvider;
import com.apple.atve.luna.Native;

/**
 * The GL view that the engine draws the whole UI into. With accessibility it hosts the engine's
 * virtual views: it creates their node provider and hands it to the engine and to the activity's
 * device properties, and gives it to accessibility whenever a service asks for it.
 */
public class LunaGLSurfaceView extends ModdedGLSurfaceView {
    private LunaAccessibilityNodeProvider axNodeProvider = null;

    public LunaGLSurfaceView(Context context, boolean withAccessibility) {
        super(context);
        if (withAccessibility) {
            axNodeProvider = new LunaAccessibilityNodeProvider(context, this);
            Native.registerAXVirtualViews(axNodeProvider);
            ((LunaActivity) context).getDeviceProperties().registerAccessibilityNodeProvider(axNodeProvider);
        }
    }

    /**
     * Android asks for the provider only while a service uses accessibility, so the screen
     * reader's state changes nothing here.
     */
    public void setAccessibilityEnabled(boolean enabled) {
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        if (axNodeProvider != null) {
            return axNodeProvider;
        }
        return super.getAccessibilityNodeProvider();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (axNodeProvider != null) {
            axNodeProvider.onResumeOccurred();
        }
    }
}
