/*
 * Exposes device queries, dialogs, screen capture, analytics and link delivery as plain methods on
 * one activity, which other code reaches through the static mInstance set in onCreate. Many
 * methods return at once and post their work to the main thread, so callers poll a state field for
 * the outcome: bDateSet for the date picker, mScreenShotResult for screenshots, and
 * mKeyboardActivity for text input. The lifecycle callbacks start and then resume or pause the
 * crash-reporting, attribution and Firebase libraries, and reapply the immersive full-screen
 * flags. Incoming links, both Firebase dynamic links and ACTION_VIEW intent URIs, are held on
 * background threads until EnableDynamicLinksCallback is called, then passed to the native
 * callbackDynamicLinks. A screenshot runs TakeScreenShot, then the consent activity, then
 * onActivityResult, then the image listener, getScreenshot and saveScreenshot.
 */
package jp.co.prilevia.mistgears;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.icu.text.SimpleDateFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.smrtbeat.SmartBeat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Calendar;

import jb.Aska.AskaActivity;

/**
 * Activity that other code drives through public methods; most results are read back later through
 * getters rather than returned from the call that starts the work.
 */
public class EMActivity extends AskaActivity {

    /**
     * Assigned in onCreate to the newest instance; the date-picker runnable, onResume,
     * onWindowFocusChanged and decor_view_settings go through it rather than through this.
     */
    public static EMActivity mInstance;

    protected PopupWindow mWebViewWindow;
    protected View mView;
    protected Handler mHandler;
    /**
     * Screenshot state read by GetTakeScreenShotResult: -1 means pending, 0 means failed or
     * refused, 1 means saved to a file.
     */
    protected int mScreenShotResult;
    /**
     * Static so that both mDateSetListener and the static DatePickerFragment can write the result;
     * 0 means the picker is still open and 1 means it closed.
     */
    protected static int bDateSet;
    protected static int nSelectedDateYear;
    /**
     * Month is zero-based as DatePickerDialog reports it, so picking March stores 2.
     */
    protected static int nSelectedDateMonth;
    protected static int nSelectedDateDay;
    private DatePickerFragment mDatePickerFragment;
    protected float mBattery;
    protected int mBatteryStatus;

    /**
     * Request codes 1002 and 1003 must differ so onActivityResult can tell the keyboard result
     * from the screen-capture consent.
     */
    public final static int ONACTIVITYRESULT_REQCODE_KEYBOARDINPUT = 1002;
    protected String mEditText;
    /**
     * True from StartKeyboardActivity until onActivityResult gets the keyboard result, whether the
     * user confirmed or cancelled.
     */
    protected boolean mKeyboardActivity;

    public final static int ONACTIVITYRESULT_CODE_SCREEN_CAPTURE = 1003;

    /**
     * Screen-capture objects live from the consent result in onActivityResult until the first
     * frame arrives in mOnImageAvailableListener.
     */
    private MediaProjectionManager mMediaProjectionManager;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjection mMediaProjection;
    private ImageReader mImageReader;
    /**
     * Display size in pixels taken when capture starts; getScreenshot uses it to work out row
     * padding and the bitmap size.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Handed from getScreenshot to the runnable in saveScreenshot, which compresses it later on
     * the main thread.
     */
    private Bitmap mBitmap;

    private Handler mBackgroundHandler = new Handler();
    /**
     * Registered with a null handler in onActivityResult, so it runs on the main looper of the
     * thread that registered it.
     */
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Runs on each frame the reader delivers; the reader, the virtual display and the
            // projection are released after the first so only one screenshot is taken per capture
            // request.
            mBitmap = getScreenshot();
            saveScreenshot();
            // getScreenshot has already closed its Image, so the reader can be closed here without
            // an image still held.
            mImageReader.close();
            mVirtualDisplay.release();
            mMediaProjection.stop();
        }
    };

    /**
     * Passed to the DatePickerDialog built in ShowDatePicker; it stores the picked date in the
     * shared static fields.
     */
    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int month, int day) {
            nSelectedDateYear = year;
            nSelectedDateMonth = month;
            nSelectedDateDay = day;
            // Set only after the three date fields are written, marking the picker closed with a
            // new date.
            bDateSet = 1;
        }
    };

    /**
     * Asynchronous: returns at once with bDateSet cleared; the dialog shows later on the main
     * thread and the caller polls IsDatePickerClosed. Cancelling the dialog sets bDateSet too and
     * leaves the selected date as it was.
     */
    public void ShowDatePicker() {
        // Cleared before the post, so a poll made right after this call returns 0 even though the
        // dialog is not shown yet.
        bDateSet = 0;
        Handler mainHandler = new Handler(this.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // ダイアログをセット
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                // Built with mInstance as its context and opened on today's date, which comes from
                // the Calendar lines above.
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        EMActivity.mInstance, mDateSetListener, year, month, day);

                datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        bDateSet = 1;
                    }
                });
                datePickerDialog.show();

            }
        };
        // Dialogs must be created on the UI thread; posting to the main looper lets callers on
        // other threads use this method.
        mainHandler.post(myRunnable);
    }

    /**
     * Returns 1 once a date was chosen or the dialog was cancelled; 0 while open.
     */
    public int IsDatePickerClosed()
    {
        return bDateSet;
    }

    public int GetSelectedDate_Year()
    {
        return nSelectedDateYear;
    }

    public int GetSelectedDate_Month()
    {
        // Zero-based: January returns 0 and December returns 11, so add 1 to get a calendar month.
        return nSelectedDateMonth;
    }

    public int GetSelectedDate_Day()
    {
        return nSelectedDateDay;
    }

    /**
     * Deletes path recursively by starting a separate rm process from the UI thread, without
     * waiting for it to finish and without reading its exit status.
     */
    public boolean ClearCache (String path) {
        // データの削除

        // パスを単一の引数として渡す
        final String[] cmd = { "rm", "-R", path };

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The array form runs rm with each element as one argument and no shell, so
                    // spaces or shell characters in path are not split or expanded.
                    Runtime.getRuntime().exec(cmd);
                }catch(IOException e){
                }
            }
        });

        // Returned before the posted command has run, so true only means the deletion was
        // scheduled and says nothing about whether it worked.
        return true;
    }


    /**
     * Toggle: when no window exists it creates a w by h pixel popup at x,y from the top-left and
     * loads url. When a window exists, a null url closes it, and a non-null url is ignored.
     */
    public void ShowWebView(String url, int x, int y, int w, int h) {
        Logger.i(this.getClass().getSimpleName(),"EMActivity::ShowWebView called");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mWebViewWindow == null) {
                    // An empty full-screen layout is added to the content so showAtLocation has an
                    // attached view to anchor the popup to.
                    LinearLayout linearLayout = new LinearLayout(EMActivity.this);

                    addContentView(linearLayout, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));

                    mWebViewWindow = new PopupWindow(EMActivity.this);

                    mWebViewWindow.setWidth(w);
                    mWebViewWindow.setHeight(h);

                    WebView webView = new WebView(EMActivity.this);
                    // リンクをタップ時WebView表示する
                    webView.setWebViewClient(new WebViewClient());
                    // レイアウト設定
                    webView.getSettings().setUseWideViewPort(true);
                    webView.getSettings().setLoadWithOverviewMode(true);

                    // JavaScript有効化と、自動的にウィンドウが開かれるのを許可
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.setBackgroundColor(0x40604C);

                    // Returning true consumes long presses, so the WebView's default long-press
                    // handling such as text selection never starts.
                    webView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            //何もしない
                            return true;
                        }
                    });


                    // Replaces the plain client set above; this one also shows a progress dialog
                    // while pages load.
                    webView.setWebViewClient(new WebViewClient() {
                        // Created lazily on the first page start and reused for every later load
                        // in this WebView.
                        ProgressDialog dlg = null;
                        @Override public void onPageStarted(WebView view,String url, Bitmap favicon){
                            super.onPageStarted(view, url, favicon);
                            if(dlg == null){
                                dlg = new ProgressDialog(EMActivity.this);
                                dlg.setIndeterminate( true );
                                dlg.setMessage("Waiting..");
                                // Non-focusable so the progress window does not take key input
                                // focus.
                                dlg.getWindow().addFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
                            }// end if
                            dlg.show();
                        }// end onPageStarted
                        @Override public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view,url);
                            // Reveals the WebView hidden at load start, so the popup stays empty
                            // until the first page has finished.
                            view.setVisibility(View.VISIBLE);
                            if(dlg != null)
                                dlg.dismiss();
                        }// end onPageFinished
                    });

                    mWebViewWindow.setContentView(webView);

                    mWebViewWindow.showAtLocation(linearLayout, Gravity.LEFT
                            | Gravity.TOP, x, y);
                    mWebViewWindow.update();

                    // Hidden until onPageFinished makes it visible again.
                    webView.setVisibility(View.GONE);

                    // ロードデータ
                    webView.clearCache(true);
                    webView.loadUrl(url);

                } else if (url == null) {
                    mWebViewWindow.dismiss();
                    mWebViewWindow = null;
                }
            }
        });

    }

    /**
     * Does the same as ShowWebView with a null url, and does nothing when no popup is open.
     */
    public void CloseWebView() {

        Logger.i("CloseWebView","isUseBrowser is close");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebViewWindow != null) {
                    mWebViewWindow.dismiss();
                    mWebViewWindow = null;
                }
            }
        });
    }

    /**
     * フルスクリーンのデフォルトの上下左右のUIの状態値
     */
    public static int getDefaultUIVisibility() {
        // Hides the navigation and status bars and lays content out as if the navigation bar were
        // hidden; sticky immersive mode lets a swipe show the bars for a moment before they hide
        // again.
        return	View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }


    /**
     * Window setup happens before super.onCreate because requestWindowFeature only works before
     * content is set. The library initializers run after mInstance is assigned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.i(this.getClass().getSimpleName(),"EMActivity::onCreate called");

        // disable initial ActionBar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // for FLAG_TRANSLUCENT_STATUS
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        // Clears only the translucent-status bit and leaves the other window flags as they are.
        winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(winParams);

        window.getDecorView().setSystemUiVisibility(getDefaultUIVisibility());

        super.onCreate(savedInstanceState);
        mView = findViewById(android.R.id.content);
        mScreenShotResult = -1;
        mHandler = new Handler();
        mInstance = this;
        FirebaseInitialize();
        SmartBeatInitialize();
        AdjustInitialize();
        // Handles an ACTION_VIEW URI in the launch intent; it is also checked again in onResume,
        // onRestart and on focus changes.
        checkCustomURLScheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.i(this.getClass().getSimpleName(),"EMActivity::onStart called.");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.i(this.getClass().getSimpleName(),"EMActivity::onStop()");

    }

    @Override
    protected void onResume() {
        super.onResume();
        SmartBeatResume(this);
        AdjustResume();
        // The immersive flags are reapplied on every resume and focus change so the bars hide
        // again after the activity returns.
        mInstance.getWindow().getDecorView().setSystemUiVisibility(getDefaultUIVisibility());
        checkCustomURLScheme();
    }

    @Override
    protected void onPause() {
        Logger.i(this.getClass().getSimpleName(),"EMActivity::onPause()");

        super.onPause();
        SmartBeatPause(this);
        AdjustPause();
    }

    @Override
    public void onDestroy() {
        Logger.i(this.getClass().getSimpleName(),"EMActivity::onDestroy()");
        super.onDestroy();

    }

    @Override
    public void onRestart() {
        Logger.i(this.getClass().getSimpleName(),"EMActivity::onRestart()");
        super.onRestart();
        checkCustomURLScheme();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.i(this.getClass().getSimpleName(),"EMActivity::onWindowFocusChanged() " + (hasFocus ? "Focus" : "Unfocus"));
        super.onWindowFocusChanged(hasFocus);
        mInstance.getWindow().getDecorView().setSystemUiVisibility(getDefaultUIVisibility());
        checkCustomURLScheme();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ONACTIVITYRESULT_REQCODE_KEYBOARDINPUT :
                if(resultCode == RESULT_OK) {
                    // On a cancelled input mEditText keeps the empty string set by
                    // StartKeyboardActivity.
                    mEditText = data.getStringExtra("EDITTEXT_DATA");

                }
                // Cleared on every result so IsEndKeyboardActivity reports the end even when input
                // was cancelled.
                mKeyboardActivity = false;
                break;

            case ONACTIVITYRESULT_CODE_SCREEN_CAPTURE :
            {
                // On refusal mScreenShotResult becomes 0, the failure code.
                if (resultCode != RESULT_OK) {
                    mScreenShotResult = 0;
                    Logger.i(this.getClass().getSimpleName(),"EMActivity::TakeScreenShot failed.");
                    break;
                }
                // Turns the consent result into a projection, which can only be done after the
                // user accepts.
                mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                mWidth = metrics.widthPixels;
                mHeight=metrics.heightPixels;
                int density = metrics.densityDpi;

                // RGBA_8888 uses four bytes per pixel in the order copyPixelsFromBuffer expects
                // for an ARGB_8888 bitmap; the queue holds at most two images.
                mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
                // Mirrors the screen at its full pixel size and density into the reader's surface,
                // and each rendered frame becomes an Image.
                mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                        "ScreenCapture",
                        mWidth,
                        mHeight,
                        density,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mImageReader.getSurface(),
                        null,
                        null
                );
                // Registered last, after the display is set up; only the first frame is used,
                // since the listener tears everything down.
                mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);
            }
            default :
                break;
        }
    }

    /**
     * Same result as GetDisplayHeight but also logs. getSize gives the app's usable area, which
     * can be smaller than the physical screen.
     */
    public int GetDisplayHeight2() {
        Logger.i(this.getClass().getSimpleName(),"EMActivity::GetDisplayHeight2 called");
        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        return p.y;
    }

    public int GetDisplayHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        return p.y;
    }

    /**
     * Physical screen height including system bars. API 17+ uses getRealSize; API 13 to 16 calls
     * getRawHeight by reflection; otherwise, or on any reflection error, it returns 0.
     */
    public int GetRealHeight() {
        int realHeight = 0;

        Display display = getWindowManager().getDefaultDisplay();
        Point real = new Point(0, 0);

        // Android のバージョンに応じて処理を変える
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(real);
            realHeight = real.y;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                realHeight = (Integer) getRawHeight.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return realHeight;
    }

    /**
     * Width counterpart of GetRealHeight, with the same version branches and the same 0 fallback.
     */
    public int GetRealWidth() {
        int realWidth = 0;
        Display display = getWindowManager().getDefaultDisplay();
        Point real = new Point(0, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(real);
            realWidth = real.x;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                realWidth = (Integer) getRawWidth.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return realWidth;
    }

    /**
     * Visible frame top minus the content view top. With a frame top of 72 and a content top of 0
     * it returns 72; in full-screen mode the frame top is usually 0, giving 0.
     */
    public int GetStatusBarHeight() {
        Window win = getWindow();
        Rect rect = new Rect();

        win.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;

        int contentViewTop = win.findViewById(android.R.id.content).getTop();

        int titleBarHeight = statusBarHeight - contentViewTop;

        return titleBarHeight;

    }
    /**
     * Returns 1 only when neither hide-navigation flag is set; under the flags from
     * getDefaultUIVisibility it returns 0.
     */
    public int IsPossibleShowNavitationBar() {
        Window win = getWindow();
        int uivisible = win.getDecorView().getSystemUiVisibility();

        // ナビゲーションバーの表示可否判定
        return ((View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) & uivisible) == 0 ? 1 : 0;
    }

    /**
     * Reports a height only when the hide-navigation flags are clear and LAYOUT_STABLE is set.
     * getDefaultUIVisibility does not include LAYOUT_STABLE, so it returns 0 under the default
     * flags.
     */
    public int GetNavigationBarHeight() {

        Window win = getWindow();
        Context con = win.getContext();
        Resources res = con.getResources();

        final boolean hasMenuKey = ViewConfiguration.get(con).hasPermanentMenuKey();
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean isShowNaviBar = false;

        // ナビゲーションバーの表示可否を示す
        int uivisible = win.getDecorView().getSystemUiVisibility();
        if(((View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) & uivisible) == 0 &&
                (uivisible & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0) {
            isShowNaviBar = true;
        }


        // Devices with a hardware menu or back key are treated as having no on-screen bar, even
        // when the flags allow one.
        if ( hasMenuKey || hasBackKey ) {
            // do not show navigation bar
            isShowNaviBar = false;
        }

        if ( isShowNaviBar ) {
            int orientation = res.getConfiguration().orientation;
            int resourceId;
            // Landscape tablets keep the bar at the bottom and use its landscape height. Landscape
            // phones use navigation_bar_width because the bar sits at the side.
            if ( this.isTablet( res ) )
            {
                resourceId = res.getIdentifier(
                        (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                                "navigation_bar_height" :
                                "navigation_bar_height_landscape",
                        "dimen", "android"
                );
            }
            else
            {
                resourceId = res.getIdentifier(
                        (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                                "navigation_bar_height" :
                                "navigation_bar_width",
                        "dimen", "android"
                );
            }
            // getIdentifier returns 0 when the system has no such dimension, and then 0 is
            // returned.
            if (resourceId > 0)
                return res.getDimensionPixelSize(resourceId);
        }

        return	0;
    }

    /**
     * True for LARGE or XLARGE screen layouts; this differs from IsTablet, which reads the app's
     * is_tablet resource.
     */
    private boolean isTablet( Resources res )
    {
        return ( res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }



    /**
     * Runs on the handler's thread to change the window flag: a status of 1 keeps the screen on
     * and any other value lets it sleep.
     */
    class KeepScreenOnRunnable implements Runnable {
        protected EMActivity m_Activity;
        protected int m_Status;

        KeepScreenOnRunnable( EMActivity activity, int aStatus) {
            m_Activity = activity;
            m_Status = aStatus;
        }

        @Override
        public void run() {

            if ( m_Status == 1 ) {
                m_Activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
            } else {
                m_Activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
            }
        }
    }

    public void LockSleep(int aStatus) {
        // mHandler is created in onCreate on the main thread, so the window flag change runs there
        // whatever thread calls this.
        mHandler.post(new KeepScreenOnRunnable(this, aStatus));
    }

    public int IsMaterialDesign() {
        int flag = 0;

        // Returns 1 on API 21 and later, otherwise 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            flag = 1;
        }
        return flag;
    }

    /**
     * Returns 1 on every path. The user's answer arrives later in onRequestPermissionsResult,
     * which restarts the process when access is granted.
     */
    public  int  RequestWriteExternalStoragePermission(){
        // Marshmallow専用機能

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {// not Marshmallow
            // Marshmallow未満ならシステム権限は一括連動してるのでアプリ起動時に全てのパーミッションは保証済
            return 1;
        }
        Logger.i(this.getClass().getSimpleName(),"EMActivity::RequestWriteExternalStoragePermission called.");

        int permission = 1;
        // --- 権限リクエスト開始 ----
        final String[] permissionStrings = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE };

        if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)    // SDカードに書き込み権限が無い場合
                != PackageManager.PERMISSION_GRANTED) {
            Logger.i(this.getClass().getSimpleName(),"WRITE_EXTERNAL_STORAGE permission denied. Try to request user permission.");

            // Request code 1 matches the case handled in onRequestPermissionsResult.
            requestPermissions(permissionStrings, 1);
        }


        return permission;
    }


    /**
     * DialogFragment form of the date picker that writes the same static fields and flag as
     * mDateSetListener, so the same polling getters serve both.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            Context context = getActivity();


            return new DatePickerDialog(context, this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            nSelectedDateYear = year;
            nSelectedDateMonth = month;
            nSelectedDateDay = day;
            bDateSet = 1;

        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // A cancel marks the picker closed but keeps the previous date fields.
            bDateSet = 1;
        }

    }


    public float GetBattery() {
        return mBattery;

    }
    public int GetBattery_State() {

        return 0;
    }

    // アプリケーションのバージョンを取得する
    public String GetApplicationVersion() {
        // Starts from an empty string, so a missing package gives an empty string and a null
        // versionName gives the text null.
        String appVersion="";
        PackageManager packageManager = getPackageManager();
        try {
            // 当アプリ自身のパッケージ情報を取得する
            PackageInfo packageInfo = packageManager.getPackageInfo( this.getPackageName( ), PackageManager.GET_ACTIVITIES );
            appVersion += packageInfo.versionName;
        } catch( PackageManager.NameNotFoundException e ) {
            e.printStackTrace( );
        }
        return appVersion;
    }

    public String GetApplicationID() {
        return getPackageName();
    }

    // デバイス名を取得する
    public String GetDeviceName( ) {
        return Build.MODEL;
    }


    /**
     * Despite its name, returns the shared public Downloads directory, not an app-specific files
     * directory.
     */
    public String GetExternalFilesDir( ) {
        File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return pathExternalPublicDir.getPath();
    }


    // 0 none
    // 1 wifi
    // 2 mobile
    // ネットワーク接続状態取得
    public int GetNetworkStatus() {
        int status = 0;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // Any connected network that is not Wi-Fi, including types other than mobile, is
            // reported as 2.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                status = 1; // wifi
            } else {
                status = 2; //mobile
            }
        }
        return status;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Logger.i(this.getClass().getSimpleName(),"onRequestPermissionsResult");
        switch (requestCode)
        {
            case 1:
            {
                // grantResults follows the order of the requested array, so index 0 is
                // READ_EXTERNAL_STORAGE; only that entry decides the restart.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    // 権限取得後アプリを再起動する
                    Logger.i(this.getClass().getSimpleName(),"onRequestPermissionsResult: Permission granted. try to restart...");
                    Intent activityIntent = new Intent(this, this.getClass());
                    int pendingIntentId = 1;
                    // Schedules this activity class to start 100 ms from now and then ends the
                    // process; FLAG_CANCEL_CURRENT replaces any pending intent with the same id.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentId, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                    System.exit(0);

                }
                break;
            }
        }
    }
    /**
     * Resets the result to pending and asks the user for capture consent; the rest of the capture
     * continues in onActivityResult under code 1003.
     */
    public void TakeScreenShot() {
        mScreenShotResult = -1;
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = mMediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(permissionIntent, ONACTIVITYRESULT_CODE_SCREEN_CAPTURE);
    }

    /**
     * Copies the first plane into a bitmap. Rows can carry padding, so the bitmap is widened to
     * match: width 1080, pixel stride 4 and row stride 4352 give 32 padding bytes, so the bitmap
     * is 1088 pixels wide.
     */
    private Bitmap getScreenshot() {
        Image image = mImageReader.acquireLatestImage();
        Logger.i(this.getClass().getSimpleName(),"getScreenshot");

        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        int rowPadding = rowStride - pixelStride * mWidth;

        // The extra padding columns stay in the bitmap, so the saved image can be slightly wider
        // than the screen.
        Bitmap bitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);

        bitmap.copyPixelsFromBuffer(buffer);
        // Closing the image returns its buffer to the reader; the pixels have already been copied
        // into the bitmap.
        image.close();
        return bitmap;
    }

    /**
     * Writes mBitmap as a quality-100 JPEG into Pictures/Screenshot on the main thread, then asks
     * the media scanner to index it so galleries can list it.
     */
    private void saveScreenshot() {

        // Set back to pending so a poll made before the posted runnable finishes does not see an
        // earlier result.
        mScreenShotResult = -1;
        Handler mainHandler = new Handler(this.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File imagePath = new File(path.getAbsolutePath()+"/Screenshot");
                // Names are stamped to the second, so two captures in the same second use the same
                // name; createNewFile then leaves the file and the stream overwrites it.
                String filename = new SimpleDateFormat("yyyyMMdd-HHmmss").format(Calendar.getInstance().getTime())+".jpg";
                if (!imagePath.exists()) {
                    // mkdir creates only the last folder, which is enough because the Pictures
                    // directory is expected to exist.
                    imagePath.mkdir();
                }
                File imageFile = new File(imagePath.getAbsolutePath(), filename);
                try {
                    imageFile.createNewFile();
                    try (FileOutputStream outStream = new FileOutputStream(imageFile)) {
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.flush();
                    }
                    Uri contentUri = Uri.fromFile(imageFile);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                    sendBroadcast(intent);
                    mScreenShotResult = 1;
                    Logger.i(this.getClass().getSimpleName(),"EMActivity::TakeScreenShot successful.");
                } catch (IOException e) {
                    e.printStackTrace();
                    mScreenShotResult = 0;
                    Logger.i(this.getClass().getSimpleName(),"EMActivity::TakeScreenShot Failed.");
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    /**
     * Draws this window's view tree into a bitmap on the main thread instead of using projection,
     * so it captures only what these views draw. It writes the same folder with a space in the
     * timestamp and sends no media-scanner broadcast.
     */
    public void SaveScreenShotOld() {
        mScreenShotResult = -1;
        Handler mainHandler = new Handler(this.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                Bitmap b;
                View v = mView.getRootView();

                v.setDrawingCacheEnabled(true);
                v.buildDrawingCache();

                // The bitmap matches the root view's size, and the draw call below paints the
                // whole hierarchy into it.
                b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas cv = new Canvas(b);
                v.draw(cv);

                v.setDrawingCacheEnabled(false);
                v.destroyDrawingCache();
                try{
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    File imagePath = new File(path.getAbsolutePath()+"/Screenshot");
                    String filename = new SimpleDateFormat("yyyyMMdd HHmmss").format(Calendar.getInstance().getTime())+".jpg";

                    if (!imagePath.exists()) {
                        imagePath.mkdir();
                    }
                    File imageFile = new File(imagePath.getAbsolutePath(), filename);
                    imageFile.createNewFile();
                    Logger.i(this.getClass().getSimpleName(),imageFile.getAbsolutePath());
                    try (FileOutputStream outStream = new FileOutputStream(imageFile)) {
                        b.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.flush();
                    }
                    mScreenShotResult = 1;
                    Logger.i(this.getClass().getSimpleName(),"EMActivity::TakeScreenShot successful.");
                } catch(IOException e) {
                    e.printStackTrace();
                    mScreenShotResult = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    mScreenShotResult = 0;
                    Logger.i(this.getClass().getSimpleName(),"EMActivity::TakeScreenShot Failed.");
                }
            }
        };

        mainHandler.post(myRunnable);

    }


    public int GetTakeScreenShotResult() {
        return mScreenShotResult;
    }

    /**
     * Free bytes on external storage when it is mounted; otherwise free bytes on the internal data
     * partition.
     */
    public long GetSDCardFreeSize() {

        long freeByteSize;
        String SDCardStatus = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(SDCardStatus)){
            freeByteSize = Environment.getExternalStorageDirectory().getFreeSpace();
        }else{
            freeByteSize = Environment.getDataDirectory().getFreeSpace();
        }
        return freeByteSize;
    }


    public long GetDeviceFreeSize() {
        return Environment.getDataDirectory().getFreeSpace();
    }

    /**
     * Reads the app's is_tablet boolean resource, which can vary by resource qualifiers, and
     * returns it as 1 or 0.
     */
    public int IsTablet() {
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        return isTablet?1:0;
    }



    public void StoreJump (String aStoreId) {
        try {
            String uri = "market://details?id=" + aStoreId;
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(storeIntent);
        } catch (Exception exp) {
            Logger.e(this.getClass().getSimpleName(), "message", exp);
        }
    }

    /**
     * Options go to KeyboardActivity through its static fields rather than intent extras, so they
     * are set before the start, and a second call overwrites them.
     */
    public void StartKeyboardActivity(int inputType, int maxLines, int maxLength, String strDefaultString) {
        KeyboardActivity.mInputType = inputType;
        KeyboardActivity.mMaxLines = maxLines;
        KeyboardActivity.mMaxLength = maxLength;
        KeyboardActivity.mDefaultString = strDefaultString;
        Intent intent = new Intent(this, KeyboardActivity.class);
        startActivityForResult(intent, ONACTIVITYRESULT_REQCODE_KEYBOARDINPUT);
        // Cleared after the start call; the result is delivered later on the main thread, so it
        // cannot arrive before this reset.
        mEditText = "";
        mKeyboardActivity = true;
    }

    /**
     * Also true before any keyboard has been started, because mKeyboardActivity starts as false.
     */
    public boolean IsEndKeyboardActivity() {
        return !mKeyboardActivity;
    }

    public String GetEditText() {
        return mEditText;
    }


    /**
     * Applies the default immersive flags on API 21+ and returns the decor view either way.
     */
    private View setSystemUiVisibilityMode() {

        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Logger.i(this.getClass().getSimpleName(),"setSystemUiVisibilityMode");

            int options = getDefaultUIVisibility();
            decorView.setSystemUiVisibility(options);

        } else {
            //21未満判定
            Logger.i(this.getClass().getSimpleName(),"setSystemUiVisibilityMode : not lolipop");
        }
        return	decorView;
    }

    /**
     * Created when the activity is constructed, on the thread that builds it, which is where
     * decor_view_settings will run.
     */
    private Handler mHandlerEx = new Handler();
    private Runnable decor_view_settings = new Runnable() {
        public void run() {
            Logger.i(EMActivity.mInstance.getClass().getSimpleName(),"setSystemUiVisibilityModeDelay");

            EMActivity.mInstance.getWindow().getDecorView().setSystemUiVisibility(EMActivity.getDefaultUIVisibility());
        }
    };

    /**
     * Reapplies the immersive flags 500 ms later on API 21+, through decor_view_settings and
     * mInstance.
     */
    private void setSystemUiVisibilityModeDelay() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            mHandlerEx.postDelayed(decor_view_settings, 500);

        }
    }


    public void OpenBrowser(String url) {
        Uri uri =  Uri.parse(url);
        // Unlike StoreJump, nothing catches the exception thrown when no app handles the URI.
        Intent i = new Intent(Intent.ACTION_VIEW,  uri);
        startActivity(i);
    }

    /**
     * Opens a chooser of mail apps with the recipient, subject and body filled in; the chooser has
     * no title.
     */
    public void OpenMail(final String to, final String title , final String message) {
        String mailto = "mailto:" + to;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(Uri.parse(mailto));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Returns null when there is no Wi-Fi service or no connection info; otherwise returns what
     * WifiInfo reports.
     */
    public String GetMacAddress(){
        String macAddress = null;
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if( wifiManager != null ) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if( wifiInfo != null ) {
                macAddress = wifiInfo.getMacAddress();
            }
        }
        return macAddress;
    }

    /**
     * Finishes the activity, moves the task to the back, then kills this process.
     */
    public void ExitApplication() {
        Intent i = new Intent(this, EMActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(i);
        this.finish();
        this.moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        manager.killBackgroundProcesses(this.getPackageName());
    }

    /**
     * Starts the crash-reporting session with the key from resources. Logcat capture is on in
     * every build; automatic screen capture is added only when buildType is not production.
     */
    private void SmartBeatInitialize()
    {
        String apiKey = getResources().getString(R.string.smartbeat_api_key);
        SmartBeat.initAndStartSession(this.getApplication(), apiKey, true);
        SmartBeat.enable();
        // production 以外ではスクリーンショット取得機能を有効にする
        if(!getResources().getString(R.string.buildType).equals("production")) {
            SmartBeat.enableLogCat();
            SmartBeat.enableAutoScreenCapture();
        } else {
            SmartBeat.enableLogCat();
        }
    }

    private void SmartBeatResume(EMActivity activity) {
        SmartBeat.notifyOnResume(activity);
    }

    private void SmartBeatPause(EMActivity activity) {
        SmartBeat.notifyOnPause(activity);
    }

    /**
     * Also writes the user id as a log line, so it shows in the session log.
     */
    public void SmartBeatSetUserID(String userID) {
        SmartBeat.setUserId(userID);
        SmartBeat.log(userID);
    }

    public void SmartBeatErrorLog(String message) {
        SmartBeat.log(message);
    }


    /**
     * Marks the start of a frame for the library; call SmartBeatAfterPresentRenderbuffer after
     * presenting to close it.
     */
    public void SmartBeatBeforePresentRenderbuffer(String message) {
        SmartBeat.beginOnDrawFrame();
    }

    public void SmartBeatAfterPresentRenderbuffer(String message) {
        SmartBeat.endOnDrawFrame();
    }


    /**
     * Adds message to the trail the library attaches to crash reports.
     */
    public void SmarBeatLeaveBreadcrumbs(String message) {
        SmartBeat.leaveBreadcrumbs(message);
    }

    //--------------------------------------------------------------------------------
    // Adjust
    //--------------------------------------------------------------------------------
    private void AdjustInitialize()
    {
        String appToken = getResources().getString(R.string.adjust_token_key);
        AdjustConfig config;
        String environment = null;

        // Builds other than production report to the sandbox with verbose logging; production uses
        // the ASSERT log level, the quietest.
        if (!getResources().getString(R.string.buildType).equals("production")) {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
            config = new AdjustConfig(this, appToken, environment);
            config.setLogLevel(LogLevel.VERBOSE);
        } else {
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            config = new AdjustConfig(this, appToken, environment);
            config.setLogLevel(LogLevel.ASSERT);
        }

        // Buffered events are grouped before sending instead of being sent one at a time.
        config.setEventBufferingEnabled(true);
        Adjust.onCreate(config);
    }

    private void AdjustResume() {
        Adjust.onResume();
    }

    private void AdjustPause() {
        Adjust.onPause();
    }

    /**
     * label is used directly as the event token.
     */
    public void AdjustEventTrack(String label) {
        AdjustEvent event = new AdjustEvent(label);
        Adjust.trackEvent(event);
    }

    /**
     * Expects amount:token. For example 120:tok records 120.0 JPY for the event token tok; parts
     * after the second are ignored, fewer than two parts do nothing, and a non-numeric amount
     * throws NumberFormatException.
     */
    public void AdjustRevenueTrack(String label) {
        String[] str = label.split(":");
        if(2 <= str.length) {
            float value = Float.parseFloat(str[0]);
            AdjustEvent event = new AdjustEvent(str[1]);
            event.setRevenue(value,"JPY");
            Adjust.trackEvent(event);
        }
    }



    //--------------------------------------------------------------------------------
    // Firebase
    //--------------------------------------------------------------------------------

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Volatile because the link threads read it in their wait loops while
     * EnableDynamicLinksCallback writes it from another thread; it is never set back to 0.
     */
    private volatile int mSetupDynamicLinksCallback = 0;



    /**
     * Releases every waiting link thread. Links that arrive later are delivered at once, since the
     * loop condition is already false.
     */
    public void EnableDynamicLinksCallback() {
        mSetupDynamicLinksCallback = 1;
    }

    private void FirebaseInitialize()
    {
        Logger.i(this.getClass().getSimpleName(),"FirebaseInitialize called.");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Logger.i(this.getClass().getSimpleName(),"FirebaseAnalytics Initialize.");

        // Channel作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知チャンネルの作成
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // Listeners are bound to this activity, so the Tasks API removes them when the activity
        // stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            if (deepLink != null) {
                                // handle link
                                Logger.i(this.getClass().getSimpleName(),"callbackDynamicLinks");
                                // Stored in a field for the thread below, which passes it on once
                                // delivery is enabled.
                                mDeepLinks = deepLink.toString();

                                Thread thread = new Thread() {
                                    public void run() {
                                        Logger.i(this.getClass().getSimpleName(),"DynamicLinks thread start.");

                                        // Busy-waits in 100 ms steps until
                                        // EnableDynamicLinksCallback sets the flag, so the link
                                        // reaches native code only once it is ready; if the flag
                                        // is never set the thread loops forever.
                                        while(mSetupDynamicLinksCallback == 0) {
                                            try {
                                                Thread.sleep(100);
                                            }
                                            catch(InterruptedException e) {}
                                        }

                                        Logger.i(this.getClass().getSimpleName(),"Thread callbackDynamicLinks");
                                        // The native callback runs on this background thread, not
                                        // on the UI thread.
                                        callbackDynamicLinks(mDeepLinks);
                                    }
                                };
                                thread.start();

                            } else {
                                Log.d(this.getClass().getSimpleName(), "getDynamicLink: no link found");
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(this.getClass().getSimpleName(), "getDynamicLink:onFailure", e);
                    }
                });
    }

    private String mDeepLinks;
    private volatile String mIntentUri;

    /**
     * Kept per instance, so a new activity instance launched with the same intent delivers its URI
     * again.
     */
    private volatile boolean mIsAlreadyCustomURL = false;

    /**
     * Returns true only when it started a delivery thread for a new ACTION_VIEW URI, otherwise
     * false.
     */
    private boolean checkCustomURLScheme(){

        Log.d(this.getClass().getSimpleName(), "checkCustomURLScheme()");

        Intent intent = this.getIntent();

        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {

            Uri uri = intent.getData();

            // checkCustomURLScheme runs from onCreate, onResume, onRestart and every focus change
            // on the same intent; this flag stays set, so the URI is delivered only once.
            if (uri != null && !mIsAlreadyCustomURL) {
                mIsAlreadyCustomURL = true;
                Log.d(this.getClass().getSimpleName(),"checkCustomURLScheme : URI : " + uri.toString());
                mIntentUri = uri.toString();

                Thread thread = new Thread() {
                    public void run() {
                        // Same wait as the dynamic link path: the URI is delivered only after
                        // EnableDynamicLinksCallback, and mIsAlreadyCustomURL stays true, so
                        // later checks of the same intent do nothing.
                        while(mSetupDynamicLinksCallback == 0) {
                            try {
                                Thread.sleep(100);
                            }
                            catch(InterruptedException e) {}
                        }
                        Log.d(this.getClass().getSimpleName(),"checkCustomURLScheme : callbackDynamicLinks()");
                        // Uses the same native entry point as dynamic links, called on this
                        // background thread.
                        callbackDynamicLinks(mIntentUri);
                    }
                };
                thread.start();

                return true;
            }

        }

        return false;
    }

    /**
     * Implemented in native code and called only from the background link threads above, after
     * EnableDynamicLinksCallback.
     */
    private native void callbackDynamicLinks(String deepLink);



}
