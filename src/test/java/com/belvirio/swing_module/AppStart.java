/*
 * Runs the app's launch flow as a JUnit test started from main: it starts the bundled backend
 * server, points the app at it through shared preferences, builds the splash activity, closes a
 * permission box if one appears, and then opens whichever main screen the splash started. For each
 * screen it prints the latest dialog's text and draws the decor view into a PNG file. The process
 * exit code tells whether the run succeeded.
 */
package com.belvirio.swing_module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.activity.main.MainCkActivity;
import com.belvirio.swing_module.activity.splash.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on its host here (not a test): runs the launcher activity with the real manifest
 * and resources under Robolectric, follows the screens it routes to, prints each one and writes it
 * as a PNG under target/screens.
 */
public class AppStart {

    public static void main(String[] args) {
        // Going through JUnitCore lets the Robolectric runner set up the Android environment; main
        // only reports the outcome.
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
        // Exit status 1 on any failure lets a calling script detect it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            // the backend stand-in, its address stored as the context-path answer would store it
            BackendServer server = BackendServer.start();
            Context app = RuntimeEnvironment.getApplication();
            // Written to the preferences file named after the package, under server_url; commit
            // writes synchronously, so the value is in place before the splash is built.
            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("server_url", server.apiUrl()).commit();
            System.out.println("backend: " + server.apiUrl() + " and http://www.app-builder.example");

            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            show(splash, "1-splash");

            View box = splash.findViewById(R.id.permission_box_layout);
            // Waits for any of three outcomes: the splash finished, the permission box shown, or a
            // dialog; waitFor fails after its timeout if none comes.
            AppTestSupport.waitFor(() -> splash.isFinishing() || box.getVisibility() == View.VISIBLE
                    || ShadowDialog.getLatestDialog() != null);
            if (box.getVisibility() == View.VISIBLE) {
                show(splash, "2-permission-box");
                // Closing the box lets the splash go on to start the next screen.
                box.findViewById(R.id.close_permission_button).performClick();
            }
            Intent next = shadowOf(splash).getNextStartedActivity();
            // No started activity means the splash stopped before routing, so there is no main
            // screen to show.
            if (next == null) {
                return;
            }
            // Decided by the class named in the started intent; anything other than MainCkActivity
            // opens as MainActivity.
            Class<? extends Activity> screen = MainCkActivity.class.getName().equals(next.getComponent().getClassName())
                    ? MainCkActivity.class : MainActivity.class;
            // Built with the splash's own intent, so its extras reach the main screen.
            Activity main = Robolectric.buildActivity(screen, next).setup().get();
            if (main instanceof MainActivity) {
                System.out.println("  web view loads: " + shadowOf(((MainActivity) main).getMainWebViewControl().getMainWebView()).getLastLoadedUrl());
            }
            AppTestSupport.waitFor(() -> true);
            show(main, "3-main");
            server.stop();
        }

        private static void show(Activity activity, String name) throws Exception {
            System.out.println("screen: " + activity.getClass().getSimpleName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                TextView text = dialog.findViewById(R.id.dialog_content_textview);
                System.out.println("  dialog: " + (text != null ? text.getText() : dialog));
            }
            View root = activity.getWindow().getDecorView();
            // A zero width means the window was never laid out, and createBitmap rejects a zero
            // size, so no picture is written.
            if (root.getWidth() == 0) {
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file);
        }
    }
}
