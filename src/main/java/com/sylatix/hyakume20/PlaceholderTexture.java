/*
 * Creates one GL texture and uploads a single opaque texel to it on a chosen texture unit.
 */
package com.sylatix.hyakume20;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glTexImage2D;

import java.nio.ByteBuffer;

/**
 * A one-texel texture that keeps a texture unit occupied until real frames arrive. Unit 0 stays
 * the active unit afterwards, so the frame texture bound there is the one that gets updated.
 */
public class PlaceholderTexture {
    private final int[] textureId = new int[1];

    /**
     * Needs a current GL context on the calling thread, as every GLES20 call does.
     */
    public PlaceholderTexture() {
        glGenTextures(1, textureId, 0);
    }

    public void setTextureUnit(int unit) {
        // A direct buffer is used because GL reads native memory; the bytes are RGBA.
        ByteBuffer texel = ByteBuffer.allocateDirect(4);
        texel.put(new byte[]{0, 0, 0, (byte) 0xff}).position(0);
        // GL_TEXTURE0 + unit, so unit 1 selects GL_TEXTURE1.
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_2D, textureId[0]);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 1, 1, 0, GL_RGBA, GL_UNSIGNED_BYTE, texel);
        glActiveTexture(GL_TEXTURE0);
    }
}
