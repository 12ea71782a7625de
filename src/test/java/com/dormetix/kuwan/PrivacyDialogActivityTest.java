/*
 * Drives the privacy dialog activity under Robolectric. Each launch builds the activity, lets the
 * main looper run so the dialog shows, and keeps the newest dialog for assertions. Button clicks
 * also idle the looper before any check, and acceptance is read back from the PlayerPrefs flag the
 * activity writes. Preferences last across launches within one test, which the decline and
 * later-start cases rely on.
 */
package com.dormetix.kuwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dormetix.skeleton.ImiUDPGameSearcherHelper;
import com.dormetix.utils.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogActivityTest {

    private PrivacyDialogActivity activity;
    private AlertDialog dialog;

    private void launch() {
        activity = Robolectric.buildActivity(PrivacyDialogActivity.class).setup().get();
        // Queued main-thread work runs here, so a dialog shown from it exists before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean accepted() {
        return activity.getSharedPreferences("PlayerPrefs", 0).getBoolean("PrivacyAccept", false);
    }

    @Test
    public void firstStartShowsTheDialog() {
        launch();
        // Index 0 is the title and index 1 the message, because shownTexts returns texts in view
        // order and leaves buttons out.
        List<TextView> views = StartApp.shownTexts(dialog.getWindow().getDecorView());
        assertEquals("温馨提示", views.get(0).getText().toString());
        assertTrue(views.get(1).getText().toString().startsWith("欢迎您使用酷玩 APP，请您充分阅读并理解《隐私政策》"));
        assertEquals("同意并继续", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("暂不同意", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The test expects the dialog to stay open after a back press.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void acceptingOpensTheUnityActivityWhereTheHelperStarts() throws Exception {
        launch();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(accepted());
        assertTrue(activity.isFinishing());
        Intent unity = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), unity.getComponent().getClassName());

        UnityPlayerActivity player = Robolectric.buildActivity(UnityPlayerActivity.class, unity).setup().get();
        // The helper is a singleton that the player activity starts, so it is stopped in finally
        // to end its threads before other tests call Instance().
        ImiUDPGameSearcherHelper helper = ImiUDPGameSearcherHelper.Instance();
        try {
            assertTrue(helper.searcher.receiver.isAlive());
            assertEquals(PermissionActivity.class.getName(),
                    shadowOf(player).getNextStartedActivity().getComponent().getClassName());
            // The first log line under that tag must be the permission request.
            assertEquals("onPermissionRequested", ShadowLog.getLogsForTag("Unity").get(0).msg);
        } finally {
            helper.Stop();
        }
    }

    @Test
    public void decliningStoresNothing() {
        launch();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(accepted());
        // No activity is started, and a relaunch shows the dialog again: refusing stores no state.
        assertNull(shadowOf(activity).getNextStartedActivity());
        launch();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void policyLinkOpensThePolicyPage() throws Exception {
        launch();
        List<TextView> views = StartApp.shownTexts(dialog.getWindow().getDecorView());
        Spanned message = (Spanned) views.get(1).getText();
        // The first clickable span in the message is the policy link, and calling its onClick
        // directly acts as a tap on it.
        message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(views.get(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());

        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, next).setup().get();
        // The WebView is the only view set as content, so it is child 0 of the
        // android.R.id.content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
        // Also checks that the asset the page loads is packaged and holds the policy heading.
        try (InputStream in = page.getAssets().open("privacy_policy.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>隐私政策</h1>"));
        }
    }

    @Test
    public void laterStartOpensTheUnityActivityAtOnce() {
        launch();
        click(DialogInterface.BUTTON_POSITIVE);
        // Clears the recorded dialogs, so a null latest dialog after the relaunch proves that none
        // was shown.
        ShadowDialog.reset();
        launch();
        assertNull(dialog);
        assertTrue(activity.isFinishing());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
