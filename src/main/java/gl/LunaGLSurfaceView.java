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
 * device properties, which turn it on and off with the screen reader.
 */
public class LunaGLSurfaceView extends ModdedGLSurfaceView {
    private LunaAccessibilityNodeProvider axNodeProvider = null;
    private boolean accessibilityEnabled = false;

    public LunaGLSurfaceView(Context context, boolean withAccessibility) {
        super(context);
        if (withAccessibility) {
            axNodeProvider = new LunaAccessibilityNodeProvider(context, this);
            Native.registerAXVirtualViews(axNodeProvider);
            ((LunaActivity) context).getDeviceProperties().registerAccessibilityNodeProvider(axNodeProvider);
        }
    }

    public void setAccessibilityEnabled(boolean enabled) {
        accessibilityEnabled = enabled;
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        if (accessibilityEnabled && axNodeProvider != null) {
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
