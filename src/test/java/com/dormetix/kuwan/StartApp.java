/*
 * main puts the screenshot path in a system property and runs the nested Launcher through
 * JUnitCore, so RobolectricTestRunner sets up the Android environment; the launch method reads the
 * path back from that property because it takes no arguments. Launcher starts the manifest's
 * launcher activity. It then either reports which activity was started in place of a dialog, or
 * prints the dialog's texts and buttons and renders the dialog to PNG. shownTexts is shared with
 * the dialog tests.
 */
package com.dormetix.kuwan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as a phone's launcher would, prints what the screen shows and
 * writes it to the PNG named by the first argument. Not a test: surefire does not run it.
 */
public class StartApp {

    public static void main(String[] args) {
        System.setProperty("kuwan.screen", args.length > 0 ? args[0] : "target/screen.png");
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits 1 when any failure was reported and 0 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The texts that a view shows, buttons left out, in the order they stand. */
    static List<TextView> shownTexts(View view) {
        List<TextView> found = new ArrayList<>();
        // Visits children depth-first in index order, so a title laid out above a message comes
        // first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).length() > 0) {
            found.add((TextView) view);
        }
        return found;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {
        @Test
        public void launch() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // getLaunchIntentForPackage returns the MAIN/LAUNCHER intent from the manifest, the
            // one a home screen sends.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("Launcher opens " + launch.getComponent().getClassName());
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            // Runs posted main-thread work, so a dialog shown after onCreate is present.
            shadowOf(Looper.getMainLooper()).idle();

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // With no dialog showing, as on a start after the policy was accepted, only the next
            // started activity is reported.
            if (dialog == null || !dialog.isShowing()) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                System.out.println("No dialog; started " + (next == null ? "nothing" : next.getComponent().getClassName()));
                return;
            }
            View decor = dialog.getWindow().getDecorView();
            for (TextView view : shownTexts(decor)) {
                String text = view.getText().toString();
                // Texts longer than 40 characters are cut to their first 40 plus an ellipsis.
                System.out.println("Text: " + (text.length() > 40 ? text.substring(0, 40) + "…" : text));
            }
            System.out.println("Button: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            System.out.println("Button: " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

            // The bitmap takes the decor view's size, and draw renders the dialog window into it.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            String path = System.getProperty("kuwan.screen");
            try (OutputStream out = new FileOutputStream(path)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + path);
        }
    }
}
