package com.sylatix.hyakume20;

import android.content.Context;

/**
 * CameraManager under the name the stream classes and the relay server use.
 */
public class Logger extends CameraManager {

    public Logger(Context context) {
        super(context);
    }
}
