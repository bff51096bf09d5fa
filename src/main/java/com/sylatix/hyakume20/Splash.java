/*
 * Fades the splash image in over the splashDuration resource and, when the fade ends, opens
 * MainActivity and closes itself.
 */
package com.sylatix.hyakume20;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.core.BoolIds;
import app.core.IntegerIds;
import app.core.LayoutIds;
import app.core.ViewIds;

/**
 * Splash screen shown before the MainActivity is opened
 */
public class Splash extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activitySplash);
        // Milliseconds taken from resources; the fade's end action is what opens the next screen.
        int duration = getResources().getInteger(IntegerIds.splashDuration);
        /** Fade in splash screen */
        findViewById(ViewIds.splashImage)
                .animate()
                .alpha(1f)
                .setDuration(duration)
                .withEndAction(this::openMainActivity)
                .start();
    }

    /**
     * Loads the MainActivity once the splash animation has ended.
     * If skipTransition is true then it disables the transition effect.
     */
    void openMainActivity() {
        boolean skipTransition = getResources().getBoolean(BoolIds.skipTransition);
        startActivity(new Intent(this, MainActivity.class));
        if (skipTransition) {
            overridePendingTransition(0, 0);
        }
        // Finishing removes the splash from the back stack, so back from MainActivity does not
        // return to it.
        finish();
    }
}
