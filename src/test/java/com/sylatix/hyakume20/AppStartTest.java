/*
 * Starts the app under Robolectric and checks that the splash hands over to the main screen. It
 * also checks that the main screen takes the first-start settings and starts, moves and stops its
 * relay heartbeat server when saved settings change. The test thread probes the server over real
 * HTTP on the loopback interface.
 */
package com.sylatix.hyakume20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import app.core.StringIds;
import app.core.ViewIds;


@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashFadesInThenOpensMainScreen() {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // Five seconds of looper time let the splash's fade-in and its delayed launch run.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.cameraList));
    }

    private static String heartbeat(int port) throws InterruptedException {
        // Up to 50 tries 100 ms apart, about five seconds, give the server time to bind. Any
        // IOException counts as not up yet, and if every try fails the result is empty.
        for (int i = 0; i < 50; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/checkHeartbeat/3?clientCode=Hyakume").openConnection();
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes()));
                try (InputStream in = c.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        return "";
    }

    /** A fresh install offers H.264 as Settings shows it; saved settings take effect when Settings closes. */
    @Test
    public void mainScreenTakesFirstStartDefaultsAndSavedSettings() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.addButton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.protocolLayout).getVisibility());
        main.onBackPressed();

        int port;
        // Binding port 0 picks a free loopback port. The socket is closed at once so the app's
        // server can take the port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        SharedPreferences prefs = main.getSharedPreferences(main.getString(StringIds.prefsName), 0);
        // commit() writes synchronously, so the values are stored before Settings opens and
        // closes.
        prefs.edit().putBoolean("Relay_Mode", true).putInt("Server_Port", port).putString("Relay_Auth", "ann:pw").commit();
        main.findViewById(R.id.settingsButton).performClick();
        main.onBackPressed();
        // The server is expected to answer with the number from the request path, 3.
        assertEquals("SERVER ALIVE:3", heartbeat(port));

        // a port the server cannot take does not hold the screen, and the old server is gone
        prefs.edit().putInt("Server_Port", 99999).commit();
        main.findViewById(R.id.settingsButton).performClick();
        main.onBackPressed();
        // An empty answer after all retries shows that the server on the first port was stopped.
        assertEquals("", heartbeat(port));
        controller.pause().stop().destroy();
    }
}
