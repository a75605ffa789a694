/*
 * Activity layer over AskaActivity that logs lifecycle events and exposes plain query methods for
 * screen sizes, status bar offset, API level, network type and battery. It publishes its newest
 * instance in a static field when created, so other code can reach the live activity.
 * RequestWriteExternalStoragePermission and onRequestPermissionsResult share request code 1. When
 * the first requested permission is granted, the app schedules its own relaunch and ends the
 * process.
 */
package jp.co.solleren.em;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;

import java.lang.reflect.Method;

import jb.Aska.AskaActivity;
import jp.co.prilevia.mistgears.Logger;

public class EMActivity extends AskaActivity
{
    /**
     * Assigned in onCreate after the superclass setup; it keeps pointing at the last created
     * instance even after that activity is destroyed.
     */
    public static EMActivity mInstance = null;
	/**
	 * GetBattery returns this value as-is; this class does not write it.
	 */
	protected float mBattery;
	protected int mBatteryStatus;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.i(this.getClass().getSimpleName(), "EMActivity::onCreate called");

        super.onCreate(savedInstanceState);
        mInstance = this;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Logger.i(this.getClass().getSimpleName(), "EMActivity::onStart called.");
    }

    @Override
    protected void onStop(){
        super.onStop();
        Logger.i(this.getClass().getSimpleName(), "onStop");
    }
    
    @Override
    protected void onResume() {
        super.onResume();

    }
    
    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * getSize gives the area available to the app, which can be smaller than the physical screen
     * that GetRealHeight reports.
     */
    public int GetDisplayHeight(){
        Display disp = getWindowManager().getDefaultDisplay();
        Point size=new Point();  
        disp.getSize(size);
        return size.y;
    }
    public int GetRealHeight(){
    	// Stays 0 below API 13, or if the reflective call throws.
    	int height = 0;
        Display disp = getWindowManager().getDefaultDisplay();
        Point size=new Point(0, 0);
        // API 17以上はgetRealSize()、13以上はgetRawHeightをリフレクションで呼ぶ
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            disp.getRealSize(size);
            height = size.y;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                height = (Integer) getRawHeight.invoke(disp);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Returns 0 when no branch produced a height, so callers need to treat 0 as unknown.
        return height;
    }
    public int GetRealWidth(){
    	int width = 0;
        Display disp = getWindowManager().getDefaultDisplay();
        Point size=new Point(0, 0);
        // API 17以上はgetRealSize()、13以上はgetRawWidthをリフレクションで呼ぶ
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            disp.getRealSize(size);
            width = size.x;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                width = (Integer) getRawWidth.invoke(disp);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // The width follows the same fallbacks as GetRealHeight and is 0 when neither path works.
        return width;
    }
    
    public int GetStatusBarHeight(){
    	Rect rect = new Rect();
    	Window window = this.getWindow();
    	// The visible frame top is where the system bar ends.
    	window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        int contentViewTop = 
                window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

        // Subtracts the content view's top from the visible frame's top; for example a frame top
        // of 63 and a content top of 0 gives 63.
        int titleBarHeight= statusBarHeight - contentViewTop;
        
        return titleBarHeight;
    }

    public int IsMaterialDesign(){
    	
    	// Reports 1 on API 21 and above and 0 otherwise, as an int.
    	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 1 : 0;
    }
    
    public int RequestWriteExternalStoragePermission(){
        Logger.i(this.getClass().getSimpleName(), "EMActivity::RequestWriteExternalStoragePermission called.");
    	String PERMISSION_WRITE_EXTERNAL_STORAGE[]={
    	        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE 
    	};
    	// This code must match the case 1 branch in onRequestPermissionsResult, which handles the
    	// answer.
    	final int MY_PERMISSION_REQUEST_STORAGE = 1;

    	// Only the write permission is checked, but both read and write are requested together.
    	// Below API 23 both are granted at install, and there is no request to make.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to write the storage is missing.
	        Logger.i(this.getClass().getSimpleName(), "WRITE_EXTERNAL_STORAGE permission denied. Try to request user permission.");
	        requestPermissions(PERMISSION_WRITE_EXTERNAL_STORAGE,
	        		MY_PERMISSION_REQUEST_STORAGE);
    	}
    	// Returns 1 in every case; the request runs asynchronously and its result arrives later
    	// through onRequestPermissionsResult.
    	return 1;
    }

    public float GetBattery(){
        return mBattery;
    }
    
    /**
     * Always returns 0.
     */
    public int GetBattery_State(){
    	return 0;
    }
    
    public int GetNetworkStatus(){
    	// 接続状態の監視を行う
		// ConnectivityManager 
    	// ネットワークの接続状態を表す0〜2の値
    	//   0 : 未接続
    	//   1 : WiFi接続
    	//   2 : モバイル回線接続
    	
        int network = 0;
        
        // ネットワーク接続状態を取得する
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        
        // ネットワークに接続されているうち
        if(activeNetwork != null && activeNetwork.isConnected()){
            // Any connected type other than WiFi, not only cellular, maps to 2.
            int activeNetworkType = activeNetwork.getType();
        	
	        // モバイル接続とWifi接続の２つタイプがあるので存在するか確認する
	        if (activeNetworkType == ConnectivityManager.TYPE_WIFI) {
	            // wifi接続
	            network = 1;
	        }else{
	            // モバイル回線接続
	            network = 2;
	        }
        }
		return network;
	}
    

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        Logger.i(this.getClass().getSimpleName(), "onRequestPermissionsResult");
        switch (requestCode) {
            case 1:
                // Only the first result is checked, which belongs to the read permission listed
                // first in the request; an empty array, as when the dialog is dismissed, does
                // nothing.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	
        	        Logger.i(this.getClass().getSimpleName(), "onRequestPermissionsResult: Permission granted. try to restart...");

                	/*再起動用の下準備*/
                	Intent mainIntent = new Intent(this,this.getClass());
                    int pendingIntentId = 1;
                    // FLAG_CANCEL_CURRENT drops any earlier pending intent with id 1, so only one
                    // relaunch is scheduled.
                    PendingIntent pendingIntent = PendingIntent.
                        getActivity(this, pendingIntentId, mainIntent,
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                    /*アラームマネージャに登録*/
                    AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    // The launch is set 100 ms ahead so it fires after the process has ended.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
					// Ending the process makes the relaunch start in a fresh process that holds
					// the new permission; if the permission is denied, the app carries on without
					// restarting.
					System.exit(0);
                    //終了
                	
                }
             // その他の「case」行でこのプログラムが関わるかもしれない他の許可をチェックします。
        }
    }
}
