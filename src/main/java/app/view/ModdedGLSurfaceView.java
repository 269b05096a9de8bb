package app.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView whose renderer learns the surface size when the surface is created, since the
 * engine needs it to start, and reports from onDrawFrame whether it drew a frame.
 */
public class ModdedGLSurfaceView extends GLSurfaceView {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config, int width, int height);

        void onSurfaceChanged(GL10 gl, int width, int height);

        boolean onDrawFrame(GL10 gl);
    }

    public ModdedGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * GLSurfaceView reports the size only after creation, so creation is passed on with the first
     * size of each new surface, then the size itself.
     */
    public void setRenderer(final Renderer renderer) {
        super.setRenderer(new GLSurfaceView.Renderer() {
            private EGLConfig config;
            private boolean created;

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                this.config = config;
                created = false;
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                if (!created) {
                    renderer.onSurfaceCreated(gl, config, width, height);
                    created = true;
                }
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
            }
        });
    }
}
