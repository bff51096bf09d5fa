/*
 * Renders the bitmap held by a MyGLTextureView through OpenGL ES 2.0, uploading it into one
 * texture on every frame. On the first onSurfaceChanged of each GL context it creates that texture
 * and a PlaceholderTexture. The texture starts filled with the theme background color at the size
 * given by setSize, which is 100 by 100 until set. Later calls only reset the viewport.
 * onDrawFrame takes view.getBmp(), re-uploads it to the bound texture and draws four vertices as a
 * triangle strip, using whatever shader program and vertex attributes are already current, since
 * none are set here.
 */
package com.sylatix.hyakume20;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_TRIANGLE_STRIP;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glClearColor;
import static android.opengl.GLES20.glDrawArrays;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glTexParameteri;
import static android.opengl.GLES20.glViewport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import androidx.core.content.ContextCompat;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.core.ColorIds;

public class SnapshotRenderer implements GLSurfaceView.Renderer {
    private int viewWidth;
    private int viewHeight;
    private final MyGLTextureView view;
    /**
     * Holds the one texture name from glGenTextures. It stays bound after createTexture, and
     * drawBitmap's uploads rely on that binding.
     */
    private final int[] textureIds = new int[1];
    private boolean textureReady = false;
    private PlaceholderTexture placeholder;

    public SnapshotRenderer(Context context, MyGLTextureView view) {
        this.view = view;
        viewWidth = 100;
        viewHeight = 100;
    }

    /**
     * Must run on the GL thread with a current context. Linear filtering without mipmaps and edge
     * clamping are the settings under which ES 2.0 samples textures whose sides are not powers of
     * two.
     */
    private void createTexture(Bitmap bmp) {
        glGenTextures(1, textureIds, 0);

        glBindTexture(
                GL_TEXTURE_2D,
                textureIds[0]
        );

        GLUtils.texImage2D(
                GL_TEXTURE_2D,
                0,
                bmp,
                0
        );

        glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_MIN_FILTER,
                GL_LINEAR
        );

        glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_MAG_FILTER,
                GL_LINEAR
        );

        glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_S,
                GL_CLAMP_TO_EDGE
        );

        glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_T,
                GL_CLAMP_TO_EDGE
        );

        placeholder = new PlaceholderTexture();
    }

    private void drawBitmap(Bitmap bitmap) {
        if (bitmap == null) return;

        // update + draw
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        // Four vertices as a strip form two triangles, enough for one quad.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // a new context holds no texture: the next onSurfaceChanged makes it again
        textureReady = false;
        glClearColor(1.0f, 0.5f, 0.5f, 0.5f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // init once per context
        if (!textureReady) {
            // The viewport follows the size from setSize rather than the surface size passed in;
            // after setSize(640, 360) it covers 640 by 360 pixels from the lower-left corner.
            glViewport(0, 0, viewWidth, viewHeight);
            glClearColor(1.0f, 0.5f, 0.5f, 0.5f);
            Bitmap fillBmp = createColorBitmap(
                    viewWidth,
                    viewHeight,
                    ContextCompat.getColor(view.getContext(), ColorIds.background)
            );

            createTexture(fillBmp);
            placeholder.setTextureUnit(1);

            textureReady = true;
        } else {
            // after init only the viewport is updated
            glViewport(0, 0, viewWidth, viewHeight);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Bitmap bmp = view.getBmp();

        // With no bitmap, nothing is drawn or cleared this frame.
        if (bmp != null) {
            drawBitmap(bmp);
        }
    }

    /**
     * Builds an ARGB_8888 bitmap filled with one color; 100 by 100 takes 40000 bytes at 4 per
     * pixel. width and height must be positive, since createBitmap rejects zero.
     */
    public Bitmap createColorBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(color);

        // fill whole bitmap with color
        canvas.drawRect(
                0,
                0,
                width,
                height,
                paint
        );

        return bitmap;
    }

    public void requestRender() {
        // onDrawFrame then runs on the GL thread.
        view.requestRender();
    }

    /**
     * Only stores the size; it takes effect at the next onSurfaceChanged.
     */
    public void setSize(int rawWidth, int rawHeight) {
        this.viewWidth = rawWidth;
        this.viewHeight = rawHeight;
    }
}
