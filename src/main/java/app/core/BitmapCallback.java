/*
 * Callback that receives one Bitmap through its single deliver method.
 */
package app.core;

import android.graphics.Bitmap;

public interface BitmapCallback {

    void deliver(Bitmap bmp);
}
