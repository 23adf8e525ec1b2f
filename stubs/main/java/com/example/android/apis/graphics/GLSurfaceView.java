/*
 * Stand-in for the API demos' GLSurfaceView (com.example.android.apis.graphics), which no package
 * registry serves. It keeps the old demo's Renderer interface and hands the work on to
 * android.opengl.GLSurfaceView: an EGL config chosen from getConfigSpec, and the three callbacks.
 */
package com.example.android.apis.graphics;

import android.content.Context;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceView extends android.opengl.GLSurfaceView {

    public interface Renderer {
        int[] getConfigSpec();

        void surfaceCreated(GL10 gl);

        void sizeChanged(GL10 gl, int width, int height);

        void drawFrame(GL10 gl);
    }

    public GLSurfaceView(Context context) {
        super(context);
    }

    public void setRenderer(final Renderer renderer) {
        setEGLConfigChooser(new EGLConfigChooser() {
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                EGLConfig[] configs = new EGLConfig[1];
                egl.eglChooseConfig(display, renderer.getConfigSpec(), configs, 1, new int[1]);
                return configs[0];
            }
        });
        super.setRenderer(new android.opengl.GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.surfaceCreated(gl);
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.sizeChanged(gl, width, height);
            }

            public void onDrawFrame(GL10 gl) {
                renderer.drawFrame(gl);
            }
        });
    }
}
