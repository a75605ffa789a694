/*
 * Hosts the app's native code as a NativeActivity and exposes plain Java methods for that code to
 * call, plus three native methods that Java calls back. onCreate picks the store from the
 * installer package and builds the billing helper for that store. It also builds the HTTP, X509
 * and shared-preferences helpers once and keeps them in static fields that outlive a single
 * activity instance until onDestroy clears them. Wrapper methods check that their helper exists
 * and return -1, 0, false or null otherwise. Bluetooth A2DP playing changes and Choreographer
 * vsync frames are passed to native code, and the frame loop keeps running only while
 * VSyncCallback returns true.
 */
package jb.Aska;

import android.app.NativeActivity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Choreographer;

public class AskaActivity extends NativeActivity implements Choreographer.FrameCallback
{
	/**
	 * Request code for the purchase flow; onActivityResult hands results with this code to
	 * InAppBilling and ignores every other code.
	 */
	public final static int ONACTIVITYRESULT_REQCODE_PURCHASEPRODUCT = 1001;

	/**
	 * Store codes returned by GetStoreType; onCreate always sets Google Play or Amazon, so
	 * STORE_UNKNOWN is seen only before the first onCreate.
	 */
	private static final int STORE_UNKNOWN = 0;
	private static final int STORE_GOOGLEPLAY = 1;
	private static final int STORE_AMAZON = 2;

	/**
	 * Helpers are static, so every instance of this activity in the process shares them; onCreate
	 * creates each one only when it is null, and onDestroy nulls the billing ones and the other
	 * three so the next onCreate builds fresh ones.
	 */
	protected static InAppBilling m_InAppBilling = null;
	protected static AmazonInAppPurchasing m_AmazonInAppPurchasing = null;
	protected static HttpClientBridge m_HttpClient = null;
	protected static X509Bridge m_X509Checker = null;
	protected static SharedPreferencesBridge m_SharedPreferences = null;
	protected static int m_nStoreType = STORE_UNKNOWN;

	/**
	 * Set to this in onCreate and read by the Runnable in postFrameCallback.
	 */
	private Choreographer.FrameCallback m_FrameCallback = null;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		Global.Printf("AskaActivity::onCreate called");
		// Assigned before super.onCreate, which starts the native side, so a postFrameCallback
		// made during that startup already has a callback to post.
		this.m_FrameCallback = this;

		super.onCreate(savedInstanceState);
		// Hardware volume keys adjust the media stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final String installerName = this.getPackageManager().getInstallerPackageName(this.getPackageName());
		// Only an installer name starting with com.amazon selects Amazon; every other name falls
		// to Google Play, including null, which is what an app installed without a store reports.
		if (installerName != null && installerName.startsWith("com.amazon"))
		{
			m_nStoreType = STORE_AMAZON;
			Global.Printf("Amazon appstore Application : " + installerName);
		}
		else
		{
			m_nStoreType = STORE_GOOGLEPLAY;
			Global.Printf("GooglePlay Application : " + installerName);
		}

		// Only the helper for the detected store is built and the other stays null, which
		// PurchaseProduct, GetPurchaseProductResult and ConsumeProduct rely on to choose a store.
		// A negative StartSetup result is logged but the helper is still kept.
		if (m_nStoreType == STORE_GOOGLEPLAY)
		{
			if (m_InAppBilling == null)
			{
				m_InAppBilling = new InAppBilling();
				int ret = m_InAppBilling.StartSetup(this);
				if (ret < 0)
					Global.Printf("Error: InAppBilling StartSetup failed.");
			}
		}
		else if (m_nStoreType == STORE_AMAZON)
		{
			if (m_AmazonInAppPurchasing == null)
			{
				m_AmazonInAppPurchasing = new AmazonInAppPurchasing();
				int ret = m_AmazonInAppPurchasing.StartSetup(this);
				if (ret < 0)
					Global.Printf("Error: AmazonInAppPurchasing StartSetup failed.");
			}
		}

		if (m_HttpClient == null)
			m_HttpClient = new HttpClientBridge();

		if (m_X509Checker == null)
			m_X509Checker = new X509Bridge();

		if (m_SharedPreferences == null)
			m_SharedPreferences = new SharedPreferencesBridge();

		// A new receiver is registered on every onCreate, and nothing unregisters it.
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action))
				{
					// -1 is the default when the extra is missing; it matches neither case, so
					// such intents, like any other state value, are ignored.
					int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
					// The context handed to onReceive is the activity the receiver was registered
					// on, so the cast holds.
					AskaActivity activity = (AskaActivity)context;
					switch (state)
					{
					case BluetoothA2dp.STATE_PLAYING:
						activity.BluetoothA2dpPlaying();
						break;
					case BluetoothA2dp.STATE_NOT_PLAYING:
						activity.BluetoothA2dpNotPlaying();
						break;
					}
				}
			}
        };

		registerReceiver(receiver, new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED));
    }

	@Override
	public void onDestroy()
	{
		Global.Printf("AskaActivity::onDestroy called");
		// Billing helpers get Dispose with this activity before being dropped; the HTTP, X509 and
		// preferences helpers have no teardown here and are only released.
		if (m_InAppBilling != null)
		{
			m_InAppBilling.Dispose(this);
			m_InAppBilling = null;
		}

		if (m_AmazonInAppPurchasing != null)
		{
			m_AmazonInAppPurchasing.Dispose(this);
			m_AmazonInAppPurchasing = null;
		}

		if (m_HttpClient != null)
			m_HttpClient = null;

		if (m_X509Checker != null)
			m_X509Checker = null;

		if (m_SharedPreferences != null)
			m_SharedPreferences = null;

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		Global.Printf("AskaActivity::onResume called");
		super.onResume();

		// Only the Amazon helper is told about resume; the Google Play helper gets nothing here.
		if (m_AmazonInAppPurchasing != null)
			m_AmazonInAppPurchasing.OnResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case ONACTIVITYRESULT_REQCODE_PURCHASEPRODUCT:
			// RESULT_OK becomes 0 and any other result, cancel included, becomes -1; the intent
			// data is passed through unchanged.
			if (m_InAppBilling != null)
				m_InAppBilling.SetPurchaseProductResult((resultCode == RESULT_OK) ? 0 : -1, data);
			break;
		}
	}

	//--------------------------
	//function for activity
	//--------------------------
	public void KillProcess()
	{
		// Ends this process at once, so no further lifecycle callbacks such as onDestroy run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public String GetAndroidID()
	{
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public Boolean IsDebugMode()
	{
		// Boxed copy of the compile-time flag held in Global.
		return Global.___DEBUG;
	}

	public int GetStoreType()
	{
		// 1 for Google Play or 2 for Amazon once onCreate has run.
		return m_nStoreType;
	}

	//--------------------------
	//native function
	//--------------------------
	private native boolean VSyncCallback();
	/**
	 * Called from the Bluetooth receiver registered in onCreate, on STATE_PLAYING and
	 * STATE_NOT_PLAYING respectively.
	 */
	public native void BluetoothA2dpPlaying();
	public native void BluetoothA2dpNotPlaying();

	//--------------------------
	//function for InAppBilling
	//--------------------------
	public int CanPurchaseDevice()
	{
		// On Amazon, -1 is returned without asking any helper.
		if (m_nStoreType == STORE_GOOGLEPLAY)
			return m_InAppBilling.CanPurchaseDevice();
		return -1;
	}

	public String[] RequestProduct_GooglePlay(String[] strProductNameArray)
	{
		// Methods with a _GooglePlay or _Amazon suffix reach their helper only when m_nStoreType
		// matches, and return null or -1 on the other store.
		if (m_nStoreType != STORE_GOOGLEPLAY)
			return null;

		return m_InAppBilling.RequestProduct(this, strProductNameArray);
	}

	public int RequestProduct_Amazon(String[] strProductNameArray)
	{
		if (m_nStoreType != STORE_AMAZON)
			return -1;

		return m_AmazonInAppPurchasing.RequestProduct(this, strProductNameArray);
	}

	public String[] GetProductDetailResult_Amazon()
	{
		if (m_nStoreType != STORE_AMAZON)
			return null;

		return m_AmazonInAppPurchasing.GetProductDetailResult();
	}

	public int PurchaseProduct(String strProductName, String strDeveloperPayload)
	{
		// The helper is chosen by which one is non-null, Google Play first and then Amazon; with
		// neither set, -1 is returned.
		if (m_InAppBilling != null)
			return m_InAppBilling.PurchaseProduct(this, strProductName, strDeveloperPayload);
		else if (m_AmazonInAppPurchasing != null)
			return m_AmazonInAppPurchasing.PurchaseProduct(this, strProductName, strDeveloperPayload);

		return -1;
	}

	public Object[] GetPurchaseProductResult()
	{
		if (m_InAppBilling != null)
			return m_InAppBilling.GetPurchaseProductResult();
		else if (m_AmazonInAppPurchasing != null)
			return m_AmazonInAppPurchasing.GetPurchaseProductResult();

		return null;
	}

	public int ConsumeProduct(String strPurchaseToken)
	{
		if (m_InAppBilling != null)
			return m_InAppBilling.ConsumeProduct(this, strPurchaseToken);
		else if (m_AmazonInAppPurchasing != null)
			return m_AmazonInAppPurchasing.ConsumeProduct(this, strPurchaseToken);

		return -1;
	}

	public String[] ReverifyProduct_GooglePlay()
	{
		if (m_nStoreType != STORE_GOOGLEPLAY)
			return null;

		return m_InAppBilling.ReverifyProduct(this);
	}

	public int ReverifyProduct_Amazon()
	{
		if (m_nStoreType != STORE_AMAZON)
			return -1;

		return m_AmazonInAppPurchasing.ReverifyProduct(this);
	}

	public String[] GetReverifyProductResult_Amazon()
	{
		if (m_nStoreType != STORE_AMAZON)
			return null;

		// Amazon's reverify result is read from its purchase-updates result.
		return m_AmazonInAppPurchasing.GetPurchaseUpdatesResult();
	}

	//--------------------------
	//function for http client
	//--------------------------
	public Boolean AbortHttpRequest()
	{
		// HTTP wrappers return false, -1, 0 or null when no client exists, for example after
		// onDestroy has cleared it.
		if (m_HttpClient == null)
			return false;

		return m_HttpClient.AbortRequest();
	}

	public Boolean SetHttpUserAgent(String userAgent)
	{
		if (m_HttpClient == null)
			return false;

		m_HttpClient.SetUserAgent(userAgent);
		return true;
	}

	public void SetContentType(String s)
	{
		if (m_HttpClient != null)
			m_HttpClient.SetContentType(s);
	}

	public void SetHttpProxy(int proxyServerStatus, String proxyServer)
	{
		// proxyServerStatus is passed into SetProxy's port parameter, so it becomes the proxy
		// port; an empty proxyServer makes requests connect directly.
		if (m_HttpClient != null)
			m_HttpClient.SetProxy(proxyServer, proxyServerStatus);
	}

	public int HttpRequest(String url, int nContentLength, byte[] psHttpContent, boolean isPost)
	{
		if (m_HttpClient == null)
			return -1;

		return m_HttpClient.RequestHttp(url, nContentLength, psHttpContent, isPost);
	}

	public int GetStatusCode()
	{
		if (m_HttpClient == null)
			return 0;

		return m_HttpClient.GetStatusCode();
	}

	public String GetHttpHeader()
	{
		if (m_HttpClient == null)
			return null;

		return m_HttpClient.GetHeader();
	}

	public int ReadHttpResponse(byte[] buf)
	{
		if (m_HttpClient == null)
			return -1;

		// Gives the byte count read into buf, or -1 at end of body, on error, or when no response
		// stream is held.
		return m_HttpClient.ReadResponse(buf);
	}

	//--------------------------
	//function for X509
	//--------------------------
	public Boolean InitX509(int numberOfAnchorCertificate)
	{
		// X509 wrappers return false when no checker exists and otherwise pass on the checker's
		// own result.
		if (m_X509Checker == null)
			return false;

		return m_X509Checker.Init(numberOfAnchorCertificate);
	}

	public Boolean AddDERX509(byte[] certData, int nCert)
	{
		if (m_X509Checker == null)
			return false;

		return m_X509Checker.AddDER(certData, nCert);
	}

	public Boolean EvaluateX509()
	{
		if (m_X509Checker == null)
			return false;

		return m_X509Checker.Evaluate();
	}

	//--------------------------
	//function for shared preferences
	//--------------------------
	public Boolean SetSharedPreferences(String strKey, String key, byte[] data)
	{
		if (m_SharedPreferences == null)
			return false;

		// strKey names the preferences file and key names the entry inside it.
		return m_SharedPreferences.Set(getSharedPreferences(strKey, MODE_PRIVATE), key, data);
	}

	public byte[] GetSharedPreferences(String strKey, String key)
	{
		if (m_SharedPreferences == null)
			return null;

		// The file is opened with MODE_PRIVATE on each call, so only this app can read it.
		return m_SharedPreferences.Get(getSharedPreferences(strKey, MODE_PRIVATE), key);
	}

	public Boolean RemoveSharedPreferences(String strKey, String key)
	{
		if (m_SharedPreferences == null)
			return false;

		m_SharedPreferences.Remove(getSharedPreferences(strKey, MODE_PRIVATE), key);
		// true whenever the helper exists; Remove reports no outcome here.
		return true;
	}

	public Boolean ClearSharedPreferences(String strKey)
	{
		if (m_SharedPreferences == null)
			return false;

		m_SharedPreferences.Clear(getSharedPreferences(strKey, MODE_PRIVATE));
		return true;
	}

	public int GetBatteryChargeCounter()
	{
		// BatteryManager properties need API 21, so older versions, or a missing service, give 0.
		// On newer versions a property the device lacks comes back as the platform's own sentinel
		// (Integer.MIN_VALUE, or Long.MIN_VALUE for the energy counter), not 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			BatteryManager bm = (BatteryManager)getSystemService(BATTERY_SERVICE);
			if (bm != null)
				return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
		}
		
		return 0;
	}

	public int GetBatteryCurrentAverage()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			BatteryManager bm = (BatteryManager)getSystemService(BATTERY_SERVICE);
			if (bm != null)
				return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
		}

		return 0;
	}

	public int GetBatteryCurrentNow()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			BatteryManager bm = (BatteryManager)getSystemService(BATTERY_SERVICE);
			if (bm != null)
				return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
		}

		return 0;
	}

	public long GetBatteryEnergyCounter()
	{
		// Same version and service checks as above, but the energy counter is read as a long.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			BatteryManager bm = (BatteryManager)getSystemService(BATTERY_SERVICE);
			if (bm != null)
				return bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);
		}

		return 0;
	}

	//--------------------------
	//function for v-sync
	//--------------------------
	@Override
	public void doFrame(long frameTimeNanos)
	{
		// The callback re-posts itself only while native VSyncCallback returns true; once it
		// returns false, frames stop until native code calls postFrameCallback again.
		if (VSyncCallback())
		{
			Choreographer.getInstance().postFrameCallback(this);
		}
	}

	public void postFrameCallback()
	{
		// Choreographer.getInstance is per thread and needs a Looper, so the post moves to the UI
		// thread, tying the frame loop to the main thread's choreographer whichever thread calls
		// this.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Choreographer.getInstance().postFrameCallback(m_FrameCallback);
			}
		});
	}

	//--------------------------
	//function for audio
	//--------------------------
	public float GetAudioLatency()
	{
		PackageManager pm = this.getPackageManager();
		// Starts at 100 and is lowered by feature: pro audio gives 20 and low-latency audio alone
		// gives 45. Pro audio is checked first, so a device reporting both features gets 20.
		float latency = 100;
		if (pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO))
			latency = 20;
		else if (pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY))
			latency = 45;

		return latency;
	}
}
