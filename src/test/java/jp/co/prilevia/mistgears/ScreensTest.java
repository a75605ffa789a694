/*
 * Tests the screens and outside apps the engine opens through the activity: a keyboard activity, a
 * date picker, a web view in a popup window, screenshots, cache clearing, and intents for store,
 * browser and mail. Under Robolectric a started activity does not run by itself, so the tests
 * start the requested intent and feed its result back with receiveResult. Getters such as
 * IsEndKeyboardActivity, IsDatePickerClosed and GetTakeScreenShotResult show when each screen has
 * ended.
 */
package jp.co.prilevia.mistgears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import jb.Aska.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The screens and outside apps that the engine opens through the activity. */
public class ScreensTest extends AppTest {
    /**
     * Asks for the keyboard, checks it has not ended, and starts KeyboardActivity with the intent
     * the activity requested.
     */
    private KeyboardActivity keyboard(EMActivity activity, int inputType, int maxLines, int maxLength) {
        activity.StartKeyboardActivity(inputType, maxLines, maxLength, "");
        assertFalse(activity.IsEndKeyboardActivity());
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return start(Robolectric.buildActivity(KeyboardActivity.class, intent));
    }

    private void returnResult(EMActivity activity, Activity screen) {
        // Taking the request removes it, so the next call sees the next one.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Hands the screen's result code and data back to the activity as if the screen had
        // returned.
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void enterReturnsTheTypedTextWithinItsLength() {
        EMActivity activity = start(launchIntent());
        // Input type 0 gives a text keyboard, with at most 3 lines and 5 characters.
        KeyboardActivity screen = keyboard(activity, 0, 3, 5);
        assertEquals(InputType.TYPE_CLASS_TEXT, screen.mEditText.getInputType() & InputType.TYPE_MASK_CLASS);
        screen.mEditText.setText("player one");
        // Enter on key-up finishes the screen with the text.
        screen.mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(screen.isFinishing());
        returnResult(activity, screen);
        assertTrue(activity.IsEndKeyboardActivity());
        // Only the first 5 characters of "player one" come back.
        assertEquals("playe", activity.GetEditText());
    }

    @Test
    public void digitModeTakesDigitsWithinItsLengthAndCancelLeavesEmptyText() {
        EMActivity activity = start(launchIntent());
        // Touch mode is on before the screen starts; the edit field still takes focus.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Input type 1 takes digits, at most 4.
        KeyboardActivity screen = keyboard(activity, 1, 1, 4);
        assertTrue(screen.mEditText.isFocused());
        screen.mEditText.append("12a");
        screen.mEditText.append("739");
        screen.mEditText.append("2468");
        // Nothing from "12a" is kept, "739" goes in, and only the first digit of "2468" fits,
        // giving 7392.
        assertEquals("7392", screen.mEditText.getText().toString());
        // Finishing without Enter ends the screen, and the activity then reports empty text.
        screen.finish();
        returnResult(activity, screen);
        assertTrue(activity.IsEndKeyboardActivity());
        assertEquals("", activity.GetEditText());
    }

    @Test
    public void chosenDateClosesThePickerWithAZeroBasedMonthAndCancelClosesIt() {
        EMActivity activity = start(launchIntent());
        activity.ShowDatePicker();
        // 0 while the picker is open, 1 once it closes.
        assertEquals(0, activity.IsDatePickerClosed());
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2024, 2, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, activity.IsDatePickerClosed());
        assertEquals(2024, activity.GetSelectedDate_Year());
        // The picker's month is zero-based and is returned as is, so 2 stays 2.
        assertEquals(2, activity.GetSelectedDate_Month());
        assertEquals(15, activity.GetSelectedDate_Day());
        activity.ShowDatePicker();
        idle();
        assertEquals(0, activity.IsDatePickerClosed());
        // Cancelling also counts as closed.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(1, activity.IsDatePickerClosed());
    }

    @Test
    public void webViewShowsThePageOnceLoadedAndCloses() {
        EMActivity activity = start(launchIntent());
        // URL, then x, y, width and height of the popup.
        activity.ShowWebView("https://game.test/news", 10, 20, 300, 200);
        idle();
        WebView web = (WebView) activity.mWebViewWindow.getContentView();
        assertTrue(activity.mWebViewWindow.isShowing());
        assertEquals("https://game.test/news", shadowOf(web).getLastLoadedUrl());
        // The web view stays hidden until the page has finished loading.
        assertEquals(View.GONE, web.getVisibility());
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://game.test/news", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://game.test/news");
        assertEquals(View.VISIBLE, web.getVisibility());
        activity.CloseWebView();
        idle();
        // CloseWebView clears the window field once the looper has run.
        assertNull(activity.mWebViewWindow);
    }

    @Test
    public void saveScreenShotOldWritesAJpeg() {
        EMActivity activity = start(launchIntent());
        activity.SaveScreenShotOld();
        // -1 while the shot is pending, 1 once it is saved.
        assertEquals(-1, activity.GetTakeScreenShotResult());
        idle();
        assertEquals(1, activity.GetTakeScreenShotResult());
        // Saved as one jpg under Screenshot in the public Pictures folder.
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshot").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);
    }

    @Test
    public void grantedScreenCaptureSavesAJpegAndARefusalFails() {
        EMActivity activity = start(launchIntent());
        activity.TakeScreenShot();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Granting capture answers the request with RESULT_OK.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(1, activity.GetTakeScreenShotResult());
        // Only one display remains, so no extra display is left after the capture.
        assertEquals(1, activity.getSystemService(DisplayManager.class).getDisplays().length);
        activity.TakeScreenShot();
        assertEquals(-1, activity.GetTakeScreenShotResult());
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EMActivity.ONACTIVITYRESULT_CODE_SCREEN_CAPTURE, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A refusal gives 0 at once, with no idle needed.
        assertEquals(0, activity.GetTakeScreenShotResult());
    }

    @Test
    public void clearCacheRemovesTheFolder() throws Exception {
        EMActivity activity = start(launchIntent());
        File dir = new File(activity.getCacheDir(), "web");
        assertTrue(new File(dir, "page").mkdirs());
        // Returns true at once; the folder is removed later, so the test polls for up to five
        // seconds.
        assertTrue(activity.ClearCache(dir.getPath()));
        idle();
        for (int i = 0; i < 50 && dir.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(dir.exists());
    }

    @Test
    public void storeBrowserAndMailOpenTheirApps() {
        EMActivity activity = start(launchIntent());
        activity.StoreJump("jp.co.prilevia.mistgears");
        // The store jump opens a market details URI for the given package.
        assertEquals("market://details?id=jp.co.prilevia.mistgears", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.OpenBrowser("https://game.test/");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://game.test/", browser.getDataString());
        activity.OpenMail("help@game.test", "Bug", "It broke");
        // The started intent carries the mailto intent inside EXTRA_INTENT, so the subject is read
        // from the inner one.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:help@game.test", mail.getDataString());
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
