/*
 * Wraps a Context, plus an Activity when one is known, for work the screens share. UI work goes
 * through ui(), which prefers the Activity when it is set, while string and integer lookups use
 * the plain context. Camera rows live in one SQLite table that every database method creates if
 * missing before use. Cameras are grouped by a list name and ordered by an index within that list.
 * listFiles fills an internal list that getListedFiles then returns, so the two must be called in
 * that order.
 */
package com.sylatix.hyakume20;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.core.ColorIds;
import app.core.FileEntry;
import app.core.StringCallback;

/**
 * Shared helper of the screens, the stream classes and the relay server: screen size, fades,
 * resources, styled dialogs and toasts, the camera store in the database, the storage folders,
 * snapshots, motion detection and the log.
 */
public class CameraManager {

    private static final String TAG = "CameraManager";
    /** The camera store's table. */
    private static final String TABLE = "cameras";

    private final Context context;
    private Activity activity;
    private SharedPreferences prefs;
    private View anchorView;
    /**
     * Shared by every listFiles call and cleared at the start of each. A list already obtained
     * from getListedFiles changes under its holder on the next listing.
     */
    private final ArrayList<FileEntry> listedFiles = new ArrayList<>();

    public CameraManager(Context context) {
        this.context = context;
        // A context that is not an Activity leaves activity null, so ui() returns the plain
        // context until setActivity is called.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private Context ui() {
        return activity != null ? activity : context;
    }

    // ----- screen -----

    /**
     * @return the window's width and height in pixels
     */
    public int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the display metrics through the activity passed in, not the stored one.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * A tablet: the screen size class is large or extra large.
     */
    public boolean isLargeScreen() {
        // Masks out the size bits of screenLayout. The size classes rise in order, so the test
        // also accepts extra large screens.
        int size = ui().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public int dpToPx(float dp) {
        // Rounds to the nearest pixel; for example, 24 dp at density 2.625 gives 63 px.
        return Math.round(dp * ui().getResources().getDisplayMetrics().density);
    }

    // ----- fades -----

    public void fadeIn(View view) {
        // Fades in over 500 ms with no delay.
        fadeInDelayed(view, 500, 0);
    }

    /**
     * Shows the view at once, transparent, and raises its alpha to 1 after delay ms over duration ms.
     */
    public void fadeInDelayed(View view, int duration, int delay) {
        // Cancelling first stops a running fade-out, whose end action would otherwise hide the
        // view again.
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).setStartDelay(delay).start();
    }

    /**
     * Lowers the alpha to 0, then removes the view from the layout (GONE).
     */
    public void fadeOut(View view) {
        view.animate().cancel();
        // The start delay is reset to 0 because the animator keeps any delay an earlier
        // fadeInDelayed call set. The end action restores alpha 1 after hiding the view, so a
        // later plain setVisibility(VISIBLE) shows it opaque.
        view.animate().alpha(0f).setDuration(500).setStartDelay(0).withEndAction(() -> {
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
        }).start();
    }

    /**
     * Shows the given drawable on the view for a moment, then puts the view's own image back.
     */
    public void flashImage(ImageView view, int drawableId) {
        // Captures the drawable shown at call time and restores it after 300 ms. Overlapping calls
        // each restore the drawable they captured.
        Drawable original = view.getDrawable();
        view.setImageDrawable(getDrawable(drawableId));
        view.postDelayed(() -> view.setImageDrawable(original), 300);
    }

    public void setImageResource(ImageView view, int drawableId) {
        view.setImageDrawable(getDrawable(drawableId));
    }

    // ----- resources -----

    public Drawable getDrawable(int id) {
        // Resolved against ui(), so the Activity's theme applies when an Activity is set.
        return ContextCompat.getDrawable(ui(), id);
    }

    public int getColor(int id) {
        return ContextCompat.getColor(ui(), id);
    }

    public String getStringRes(int id) {
        // Uses the stored context, not ui().
        return context.getResources().getString(id);
    }

    /**
     * The number of an integer resource, or of a dimension resource in its own unit (20sp gives 20).
     */
    public int getIntRes(int id) {
        TypedValue value = new TypedValue();
        // Passing true resolves resource references down to the final value.
        context.getResources().getValue(id, value, true);
        if (value.type == TypedValue.TYPE_DIMENSION) {
            // For a dimension, complexToFloat gives the number in the unit it was written in, and
            // the cast drops the fraction, so 1.5dp yields 1. Any other type returns the raw data
            // word, which for an integer is its value.
            return (int) TypedValue.complexToFloat(value.data);
        }
        return value.data;
    }

    public int getInteger(int id) {
        return context.getResources().getInteger(id);
    }

    // ----- text -----

    public String quote(String text) {
        // Adds no escaping: quotes already inside the text stay as they are.
        return "\"" + text + "\"";
    }

    /**
     * @return true when value lies strictly between low and high
     */
    public boolean isBetween(int value, int low, int high) {
        // The end points are excluded, so isBetween(5, 5, 10) is false.
        return value > low && value < high;
    }

    /**
     * @param millis a duration in milliseconds
     * @return the duration as HH:MM:SS
     */
    public String formatDuration(long millis) {
        // Drops any remainder below a second, and hours do not wrap at 24, so 90061000 ms gives
        // 25:01:01.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * @return the camera's credentials as user:password, as the Basic auth of the relay requests takes them
     */
    public String formatCameraKey(CameraStream camera) {
        // A null user or password prints as the text null.
        return String.format(Locale.US, "%s:%s", camera.getUser(), camera.getPassword());
    }

    // ----- dialogs, toasts, snackbars -----

    public void styleDialog(AlertDialog dialog) {
        // Without a window nothing is changed. Otherwise the background becomes a colour fill with
        // 8 dp corners.
        if (dialog.getWindow() != null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(getColor(ColorIds.managerDialogBackground));
            background.setCornerRadius(dpToPx(8));
            dialog.getWindow().setBackgroundDrawable(background);
        }
    }

    /**
     * Gives the shown dialog's buttons the typeface and the button colour.
     */
    public void styleDialogButtons(AlertDialog dialog, Typeface typeface) {
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int w : which) {
            // Buttons exist only once the dialog is shown, and a button the dialog lacks comes
            // back null, so missing ones are skipped.
            Button button = dialog.getButton(w);
            if (button != null) {
                button.setTypeface(typeface);
                button.setTextColor(getColor(ColorIds.managerDialogButton));
            }
        }
    }

    /**
     * A toast with an icon beside the message.
     *
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public void showStyledToast(String message, int iconId, int duration) {
        Context ctx = ui();
        // The same 12 dp sets the padding, the corner radius and the gap between icon and text.
        int pad = dpToPx(12);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(getColor(ColorIds.managerToastBackground));
        background.setCornerRadius(pad);
        layout.setBackground(background);
        ImageView icon = new ImageView(ctx);
        icon.setImageDrawable(getDrawable(iconId));
        layout.addView(icon, new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
        TextView text = new TextView(ctx);
        text.setText(message);
        text.setTextColor(getColor(ColorIds.managerToastText));
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        Toast toast = new Toast(ctx);
        toast.setView(layout);
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * The view that showSnackbar attaches its snackbars to.
     */
    public void setAnchorView(View view) {
        anchorView = view;
    }

    public void showSnackbar(String message) {
        // setAnchorView must be called first, because Snackbar.make looks for a parent starting
        // from this view.
        Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG).show();
    }

    // ----- network -----

    /**
     * A TLS context that trusts the certificates the platform trusts.
     */
    public SSLContext createTrustContext() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, factory.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            // Any failure is logged and returns null, so callers must handle a null context.
            logWarning("TLS context: " + e.getMessage());
            return null;
        }
    }

    // ----- storage -----

    /**
     * The app's external files folder (its files folder without external storage), holding the
     * Snapshot and Video folders.
     */
    public File getStorageDir() {
        // getExternalFilesDir returns null when external storage is unavailable; internal storage
        // is used then.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // mkdirs runs on every call and returns false when the folder already exists; that result
        // is ignored.
        new File(dir, "Snapshot").mkdirs();
        new File(dir, "Video").mkdirs();
        return dir;
    }

    /**
     * Lists the folder for getListedFiles: the folder itself first, then its files ending in
     * extension. An unreadable folder leaves the list empty and is reported through callback.
     */
    public void listFiles(File dir, String extension, StringCallback callback) {
        listedFiles.clear();
        // listFiles returns null for a path that is missing, cannot be read or is not a folder.
        File[] files = dir.listFiles();
        if (files == null) {
            callback.deliver("Cannot read " + dir.getPath());
            return;
        }
        // The folder entry is added only after a successful listing, so an empty list always means
        // the listing failed.
        listedFiles.add(new FileEntry(dir.getName(), false));
        for (File file : files) {
            // Only the file name is lower-cased, so a lower-case extension matches any case: "jpg"
            // matches a.JPG, while "JPG" matches nothing. Subfolders are skipped, and the order is
            // whatever File.listFiles returns.
            if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith("." + extension)) {
                listedFiles.add(new FileEntry(file.getName(), true));
            }
        }
    }

    public ArrayList<FileEntry> getListedFiles() {
        // Returns the live internal list, not a copy.
        return listedFiles;
    }

    /**
     * Writes the bitmap as a PNG named after the camera and the time into the Snapshot folder. With
     * showIcon the icon shows the saved picture for a moment.
     */
    public void saveSnapshot(Bitmap bitmap, CameraStream camera, ImageView icon, String appName, boolean showIcon) {
        // The stamp has one-second resolution, so a second snapshot of the same camera within the
        // same second goes to the same file name.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // getStorageDir also creates the Snapshot folder before the stream opens.
        File file = new File(new File(getStorageDir(), "Snapshot"), camera.getName() + "_" + stamp + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only an exception counts as a failure here. The quality value 100 has no effect on
            // PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            logWarning(appName + ": snapshot not saved: " + e.getMessage());
            return;
        }
        logWarning(appName + ": snapshot saved to " + file.getPath());
        if (showIcon) {
            // Shows the saved image on the icon, fading in over 500 ms, and starts the fade-out
            // 1500 ms after this call.
            icon.setImageBitmap(bitmap);
            fadeIn(icon);
            icon.postDelayed(() -> fadeOut(icon), 1500);
        }
    }

    /**
     * Compares the frames on a 32 x 24 grid of brightness: motion when more than 2% of the cells
     * changed by more than 32 levels.
     */
    public boolean detectMotion(Bitmap frame, Bitmap lastSnapshot, String cameraName) {
        int w = 32, h = 24;
        // Filtered scaling averages neighbouring pixels into each cell, which dampens noise in
        // single pixels and lets frames of different sizes be compared cell by cell.
        Bitmap a = Bitmap.createScaledBitmap(frame, w, h, true);
        Bitmap b = Bitmap.createScaledBitmap(lastSnapshot, w, h, true);
        int changed = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs(brightness(a.getPixel(x, y)) - brightness(b.getPixel(x, y))) > 32) {
                    changed++;
                }
            }
        }
        // Integer form of the 2% test on 768 cells: 16 changed cells give 800 > 768 and count as
        // motion, while 15 give 750 and do not.
        boolean motion = changed * 50 > w * h;
        if (motion) {
            logWarning(String.format(Locale.US, "Motion on %s: %d of %d cells changed", cameraName, changed, w * h));
        }
        return motion;
    }

    private static int brightness(int color) {
        // Weights the channels in thousandths with the common luma weighting: pure white gives 255
        // and pure red 76.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * Logs when no preferences are set or the Enable_Logging preference is on.
     */
    public void logWarning(String message) {
        if (prefs == null || prefs.getBoolean("Enable_Logging", false)) {
            Log.w(TAG, message);
        }
    }

    // ----- the camera store (table cameras in the database data1) -----

    private static void createTable(SQLiteDatabase db) {
        // Runs before every access, so a fresh database gets the table on first use; IF NOT EXISTS
        // turns later calls into no-ops.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (name TEXT, host TEXT, port INTEGER, path TEXT,"
                + " user TEXT, password TEXT, camera_list TEXT, camera_index INTEGER, relay_mode INTEGER, protocol TEXT)");
    }

    private static ContentValues cameraValues(String name, String host, int port, String path, String user,
                                              String password, String cameraList, int index, int relayMode, String protocol) {
        // The keys must match the column names in createTable.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("host", host);
        values.put("port", port);
        values.put("path", path);
        values.put("user", user);
        values.put("password", password);
        values.put("camera_list", cameraList);
        values.put("camera_index", index);
        values.put("relay_mode", relayMode);
        values.put("protocol", protocol);
        return values;
    }

    public void insertCamera(SQLiteDatabase db, String name, String host, int port, String path, String user,
                             String password, String cameraList, int index, int relayMode, String protocol) {
        createTable(db);
        // Nothing here checks for an existing row with the same list and index. A second insert
        // adds another row, and updateCamera would then rewrite both.
        db.insert(TABLE, null, cameraValues(name, host, port, path, user, password, cameraList, index, relayMode, protocol));
    }

    /**
     * Rewrites the camera at index in cameraList.
     */
    public void updateCamera(SQLiteDatabase db, String name, String host, int port, String path, String user,
                             String password, String cameraList, int index, int relayMode, String protocol) {
        createTable(db);
        // The same index both selects the row and is written back, so this method cannot move a
        // camera to another index. When no row matches, nothing changes.
        db.update(TABLE, cameraValues(name, host, port, path, user, password, cameraList, index, relayMode, protocol),
                "camera_list = ? AND camera_index = ?", new String[]{cameraList, String.valueOf(index)});
    }

    public int countCamerasInList(SQLiteDatabase db, String cameraList) {
        return count(db, "SELECT COUNT(*) FROM " + TABLE + " WHERE camera_list = ?", cameraList);
    }

    /**
     * @param upperName the name, upper-cased; stored names are compared upper-cased
     */
    public int countCameraByName(SQLiteDatabase db, String upperName, String cameraList) {
        // UPPER on the stored name, compared with a name the caller has upper-cased, makes the
        // match case-insensitive for ASCII letters.
        return count(db, "SELECT COUNT(*) FROM " + TABLE + " WHERE UPPER(name) = ? AND camera_list = ?", upperName, cameraList);
    }

    private static int count(SQLiteDatabase db, String sql, String... args) {
        createTable(db);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // COUNT(*) always returns one row; the 0 covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * The cameras of cameraList in index order; connected is the stream fallback (relay mode 2).
     */
    public ArrayList<CameraStream> getCameras(SQLiteDatabase db, String cameraList) {
        createTable(db);
        ArrayList<CameraStream> cameras = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name, host, port, path, user, password, camera_index, relay_mode, protocol FROM "
                + TABLE + " WHERE camera_list = ? ORDER BY camera_index", new String[]{cameraList})) {
            while (c.moveToNext()) {
                // Columns 6, 7 and 8 are camera_index, relay_mode and protocol; protocol goes to
                // the constructor before the relay flag. The last argument is true for any
                // relay_mode above 0: 0 gives false, 1 gives true and not connected, and 2 gives
                // true and connected.
                CameraStream camera = new CameraStream(c.getString(0), c.getString(1), c.getInt(2), c.getString(3),
                        c.getString(4), c.getString(5), cameraList, c.getInt(6), c.getString(8), c.getInt(7) > 0);
                camera.setConnected(c.getInt(7) == 2);
                cameras.add(camera);
            }
        }
        return cameras;
    }
}
