/*
 * The UI thread and a render thread share one lock. The UI thread records surface changes, render
 * requests, pause and detach in fields and then wakes the render thread. The render thread waits
 * on that lock, copies what it needs, and draws outside it. setEGLContextClientVersion must come
 * before setRenderer, because setRenderer starts the thread and the thread reads the version only
 * once, while it sets up EGL. Detaching the view ends the thread, which then destroys its surface,
 * its context and its display connection.
 */
package com.sylatix.hyakume20;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that drives a GLSurfaceView.Renderer from its own render thread, the way a
 * GLSurfaceView does. Where no EGL display or context can be had, the callbacks
 * still run for each frame, with no GL context behind them.
 */
public class BaseTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * EGL attribute key for the requested client version. EGL10 declares no constant for it, so it
     * is written out here and passed to eglCreateContext.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * Guards every field below that both threads touch. Each writer calls notifyAll so that the
     * render thread's wait checks its condition again.
     */
    private final Object lock = new Object();
    private GLSurfaceView.Renderer renderer;
    /**
     * Read by the render thread only once, in initEgl, when that thread starts.
     */
    private int clientVersion = 1;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    /**
     * Set by requestRender and by the surface callbacks, and cleared by the render thread when it
     * takes a frame. In when-dirty mode, several requests that arrive before the thread wakes
     * therefore produce a single draw.
     */
    private boolean renderRequested = false;
    private boolean paused = false;
    private boolean exiting = false;
    /**
     * Null until the texture is available and again after it is destroyed. The render thread
     * compares it with its bound texture to decide when to create or drop its window surface.
     */
    private SurfaceTexture surfaceTexture;
    private int surfaceWidth;
    private int surfaceHeight;

    public BaseTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    /**
     * The renderer is stored before the thread starts, so the new thread sees it without the lock
     * because Thread.start orders the two.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        new RenderThread().start();
    }

    public void setRenderMode(int mode) {
        synchronized (lock) {
            renderMode = mode;
            lock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    public void pauseRendering() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (lock) {
            // Makes the render thread leave its loop, including while paused or waiting for a
            // surface, and release EGL.
            exiting = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            surfaceTexture = surface;
            surfaceWidth = width;
            surfaceHeight = height;
            // Requesting a render here makes the first frame draw even in when-dirty mode.
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            surfaceWidth = width;
            surfaceHeight = height;
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (lock) {
            surfaceTexture = null;
            lock.notifyAll();
        }
        // Returning true lets TextureView release the texture. The render thread sees null on its
        // next check and destroys its window surface.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Owns every EGL object; each is created, made current and destroyed only on this thread.
     */
    private class RenderThread extends Thread {
        private EGL10 egl;
        private EGLDisplay display;
        private EGLConfig config;
        private EGLContext eglContext;
        private EGLSurface windowSurface;
        private SurfaceTexture boundTexture;
        private boolean created = false;
        /**
         * Starting at -1 guarantees that onSurfaceChanged runs before the first onDrawFrame.
         */
        private int lastWidth = -1;
        private int lastHeight = -1;

        RenderThread() {
            super("GlRenderThread");
            // A daemon thread, so a thread still waiting does not keep the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            // EGL is set up once per thread. If setup fails, the loop runs without GL, never binds
            // a surface and passes null to the renderer.
            boolean hasGl = initEgl();
            try {
                while (true) {
                    SurfaceTexture texture;
                    int width;
                    int height;
                    synchronized (lock) {
                        // Keeps waiting unless it is exiting, or GL is present and the texture to
                        // bind has changed, or a frame is due. A frame is due when rendering is
                        // not paused, a texture exists (needed only with GL), and a render was
                        // requested or the mode is continuous. Example: in when-dirty mode with
                        // the texture bound and no request pending, the thread waits;
                        // requestRender sets the flag and notifyAll wakes it to draw one frame.
                        while (!exiting && !(hasGl && surfaceTexture != boundTexture)
                                && (paused || hasGl && surfaceTexture == null
                                || !renderRequested && renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                            lock.wait();
                        }
                        if (exiting) break;
                        texture = surfaceTexture;
                        // Without a texture, which can happen only when GL is absent, the view's
                        // own width and height are used.
                        width = texture != null ? surfaceWidth : getWidth();
                        height = texture != null ? surfaceHeight : getHeight();
                        // The request is used up only on a pass that will draw. A pass that only
                        // rebinds the surface leaves it set, so the requested frame still follows
                        // the rebind.
                        if (!hasGl || texture == boundTexture) renderRequested = false;
                    }
                    GL10 gl = null;
                    if (hasGl) {
                        // The texture has appeared, changed or gone: drop the old window surface,
                        // bind the new one if there is one, and loop back to check the state again
                        // before drawing.
                        if (texture != boundTexture) {
                            releaseSurface();
                            if (texture != null) {
                                windowSurface = egl.eglCreateWindowSurface(display, config, texture, null);
                                egl.eglMakeCurrent(display, windowSurface, windowSurface, eglContext);
                                boundTexture = texture;
                            }
                            continue;
                        }
                        gl = (GL10) eglContext.getGL();
                    }
                    // Runs once for the life of the thread. The EGL context survives surface
                    // rebinds, so resources made in onSurfaceCreated stay valid.
                    if (!created) {
                        renderer.onSurfaceCreated(gl, config);
                        created = true;
                    }
                    // Runs on the first frame and whenever the size differs from the size last
                    // drawn at.
                    if (width != lastWidth || height != lastHeight) {
                        renderer.onSurfaceChanged(gl, width, height);
                        lastWidth = width;
                        lastHeight = height;
                    }
                    renderer.onDrawFrame(gl);
                    if (hasGl) {
                        egl.eglSwapBuffers(display, windowSurface);
                    } else if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                        Thread.sleep(16);
                    }
                }
            } catch (InterruptedException e) {
                // render thread ends
            }
            // Teardown runs after both a normal exit and an interrupt.
            if (hasGl) {
                releaseSurface();
                egl.eglDestroyContext(display, eglContext);
                egl.eglTerminate(display);
            }
        }

        private boolean initEgl() {
            try {
                egl = (EGL10) EGLContext.getEGL();
                display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                if (display == null || display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2]))
                    return false;
                // Asks for 8 bits per colour channel and alpha. The renderable type is 4 when
                // clientVersion is 2 or more, and 1 otherwise.
                int[] attributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, clientVersion >= 2 ? 4 : 1, EGL10.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                // Only the first matching config is taken; a count of 0 means nothing matched.
                if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0)
                    return false;
                config = configs[0];
                eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        new int[]{EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE});
                return eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT;
            } catch (RuntimeException | LinkageError e) {
                return false;
            }
        }

        private void releaseSurface() {
            if (windowSurface != null) {
                // Unbinds the context before destroying the surface, so that it is not current on
                // a destroyed surface.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, windowSurface);
                windowSurface = null;
            }
            // Cleared even when no surface existed, so the loop treats any non-null texture as a
            // new one to bind.
            boundTexture = null;
        }
    }
}
