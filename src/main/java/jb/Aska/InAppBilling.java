/*
 * Connects a native activity to the Google Play In-app Billing service (API version 3) for in-app
 * products. StartSetup only starts the bind. The connection callback later stores the binder in
 * m_IInAppBillingService and sets m_bReady only when billing v3 is supported, so readiness arrives
 * after StartSetup returns and CanPurchaseDevice reports it. RequestProduct, PurchaseProduct,
 * ConsumeProduct and ReverifyProduct each need that binder and return null or an error code
 * without it. A purchase has three steps: PurchaseProduct launches the Play purchase screen, the
 * activity result must be passed to SetPurchaseProductResult, and GetPurchaseProductResult is
 * polled for it.
 */
package jb.Aska;

import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling
{
	/**
	 * Codes as reported in the billing service's RESPONSE_CODE; the methods below compare replies
	 * against them or pass Play's code through unchanged.
	 */
	public static final int		BILLING_RESPONSE_RESULT_OK					= 0;
	public static final int		BILLING_RESPONSE_RESULT_USER_CANCELED		= 1;
	public static final int		BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;
	public static final int		BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE	= 4;
	public static final int		BILLING_RESPONSE_RESULT_DEVELOPER_ERROR		= 5;		//	Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest
	public static final int		BILLING_RESPONSE_RESULT_ERROR				= 6;		//	Fatal error during the API action
	public static final int		BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED	= 7;		//	Failure to purchase since item is already owned
	public static final int		BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED		= 8;		//	Failure to consume since item is not owned

	NativeActivity							m_Activity;
	IInAppBillingService					m_IInAppBillingService;
	ServiceConnection						m_ServiceConnection;
	/**
	 * Set only by the service-connection callback, once isBillingSupported has returned 0, not by
	 * StartSetup itself.
	 */
	boolean									m_bReady;
	/**
	 * True once bindService has accepted the bind request, which does not yet mean the service is
	 * connected.
	 */
	boolean									m_bInAppBillingAvailable;
	/**
	 * Raised by SetPurchaseProductResult and lowered by GetPurchaseProductResult, so each stored
	 * result is handed out only once.
	 */
	boolean									m_bFinishedPurchaseProduct;
	/**
	 * Four entries filled by SetPurchaseProductResult: activity result code, billing response
	 * code, purchase JSON and its signature.
	 */
	Object[]								m_PurchaseProductResult;
	/**
	 * Upper bound on getSkuDetails calls per RequestProduct while waiting for a reply that holds a
	 * detail list; StartSetup sets it to 4.
	 */
	int										m_nRequestProductRetryNum;

	/**
	 * Slot offsets inside each product's block of SKUDETAIL_MAX strings in the array
	 * RequestProduct returns.
	 */
	private static final int				SKUDETAIL_PRODUCTID			= 0;
	private static final int				SKUDETAIL_TITLE				= 1;
	private static final int				SKUDETAIL_TYPE				= 2;
	private static final int				SKUDETAIL_DESCRIPTION		= 3;
	private static final int				SKUDETAIL_PRICE				= 4;
	private static final int				SKUDETAIL_CURRENCYCODE		= 5;
	private static final int				SKUDETAIL_MAX				= 6;

	/**
	 * JSON keys read from each SKU detail entry; PURCHASEDATA_STR_PURCHASETOKEN is instead read
	 * from purchase data JSON.
	 */
	private static final String				SKUDETAIL_STR_PRODUCTID		= "productId";
	private static final String				SKUDETAIL_STR_TITLE			= "title";
	private static final String				SKUDETAIL_STR_TYPE			= "type";
	private static final String				SKUDETAIL_STR_DESCRIPTION	= "description";
	private static final String				SKUDETAIL_STR_PRICE			= "price";
	private static final String				SKUDETAIL_STR_CURRENCYCODE	= "price_currency_code";
	private static final String				PURCHASEDATA_STR_PURCHASETOKEN = "purchaseToken";

	private static final String				RESPONSE_CODE						= "RESPONSE_CODE";
	private static final String				RESPONSE_DETAILS_LIST				= "DETAILS_LIST";
	private static final String				RESPONSE_BUY_INTENT					= "BUY_INTENT";
	private static final String				RESPONSE_INAPP_PURCHASE_DATA		= "INAPP_PURCHASE_DATA";
	private static final String				RESPONSE_INAPP_DATA_SIGNATURE		= "INAPP_DATA_SIGNATURE";
	private static final String				RESPONSE_INAPP_CONTINUATION_TOKEN	= "INAPP_CONTINUATION_TOKEN";
	private static final String				RESPONSE_INAPP_PURCHASE_ITEM_LIST	= "INAPP_PURCHASE_ITEM_LIST";
	private static final String				RESPONSE_INAPP_PURCHASE_DATA_LIST	= "INAPP_PURCHASE_DATA_LIST";
	private static final String				RESPONSE_INAPP_DATA_SIGNATURE_LIST	= "INAPP_DATA_SIGNATURE_LIST";

	/*
	 * This class indicates the order of the variables to pass it from java to C.
	 */
	public class PurchaseData
	{
		public int			nResult;			//	My Result. BILLING_RESPONSE_RESULT_*
		public int			nResponseCode;		//	Org code from Google Play.
		public String		strPurchaseData;	//	JSON data.
		public String		strSignature;
		public String[]		strArray;
	}

	/*
	 * Called once at the first
	 */
	public int StartSetup( NativeActivity act )
	{
		// Returns -1 when no billing service resolves or the bind is refused, and 0 when the bind
		// was started; m_bReady still depends on the later callback.
		m_nRequestProductRetryNum = 4;
		m_Activity = act;
		m_ServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected( ComponentName name )
			{
				m_IInAppBillingService = null;
			}

			@Override
			public void onServiceConnected( ComponentName name, IBinder service )
			{
				// Turns the raw binder into the billing interface that every other method calls
				// through.
				m_IInAppBillingService = IInAppBillingService.Stub.asInterface( service );
				int nResponse;

				try
				{
					// The API version 3 checked here is the one every later call passes; a
					// non-zero result leaves m_bReady false, so CanPurchaseDevice keeps returning
					// -2.
					nResponse = m_IInAppBillingService.isBillingSupported( 3, m_Activity.getPackageName(), "inapp" );
				}
				catch( RemoteException e )
				{
					Global.Printf( "Exception: isBillingSupported" );
					// The binder stays stored, but m_bReady stays false.
					return;
				}

				if( nResponse != 0 )
				{
					Global.Printf( "Error: This device doesn't support in-app-billing v3 : " + nResponse );
				}
				else
				{
					m_bReady = true;
					Global.Printf( "In-app Billing v3 is supported" );
				}
			}
		};

		Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		// Restricting the intent to the Play Store package makes only its billing service match.
		serviceIntent.setPackage( "com.android.vending" );
		List<ResolveInfo> intentServices = act.getPackageManager().queryIntentServices( serviceIntent, 0 );

		// Checking for a resolving service first avoids calling bindService when nothing can
		// handle the intent; clearing the connection makes Dispose skip unbinding.
		if( ( intentServices == null ) || ( intentServices.isEmpty() ) )
		{
			Global.Printf( "Error: In-app Billing is unavailable on device" );
			m_ServiceConnection = null;
			return -1;
		}

		boolean bRet = act.bindService( serviceIntent, m_ServiceConnection, Context.BIND_AUTO_CREATE );

		if( !bRet )
		{
			Global.Printf( "Error: In-app Billing is unavailable on device" );
			return -1;
		}

		m_bInAppBillingAvailable = true;
		Global.Printf( "In-app Billing is available" );
		return 0;
	}

	public void Dispose( NativeActivity act )
	{
		// Unbinding a connection that was never bound would throw; StartSetup leaves
		// m_ServiceConnection null when no billing service resolves.
		if( m_ServiceConnection != null )
		{
			act.unbindService( m_ServiceConnection );
		}

		m_ServiceConnection = null;
		// With the binder cleared, every call that checks it for null fails until StartSetup binds
		// again.
		m_IInAppBillingService = null;
	}

	public int CanPurchaseDevice()
	{
		// Returns -1 when the bind never started, -2 while the connection callback is pending or
		// v3 is unsupported, and 0 when purchases can be made.
		if( !m_bInAppBillingAvailable )
		{
			//	In-app Billing is unavailable
			return -1;
		}

		if( !m_bReady )
		{
			//	Not ready
			return -2;
		}

		//	Ready for in-app billing
		return 0;
	}

	/*
	 * Get sku details
	 */
	public String[] RequestProduct( NativeActivity act, String[] strSkuNameArray )
	{
		// Returns a flat array of six strings per product in SKUDETAIL order; for two products
		// that is twelve strings, with the second product's price at 1 * 6 + 4 = 10. Any failure
		// returns null.
		if( m_IInAppBillingService != null )
		{
			Bundle skuDetails = null;
			List<String> skuList = new ArrayList<String>();
			int i;

			for( i = 0;i < strSkuNameArray.length;i++ )
			{
				Global.Printf( "SKU[" + i + "] : " + act.getPackageName() + " : " + strSkuNameArray[ i ] );
				skuList.add( strSkuNameArray[ i ] );
			}

			Bundle querySkus = new Bundle();
			// The cast holds because skuList was created as an ArrayList.
			querySkus.putStringArrayList( "ITEM_ID_LIST", (ArrayList<String>)skuList );

			int j;

			// Each pass repeats the same query and stops at the first reply holding a detail list;
			// a null reply or a RemoteException ends the whole request with null.
			for( j = 0;j < m_nRequestProductRetryNum;j++ )
			{
				try
				{
					skuDetails = m_IInAppBillingService.getSkuDetails( 3, act.getPackageName(), "inapp", querySkus );

					if( skuDetails == null )
					{
						Global.Printf( "skuDetails is null" );
						return null;
					}
				}
				catch( RemoteException e )
				{
					Global.Printf( "Exception: getSkuDetails" );
					return null;
				}

				if( skuDetails.containsKey( RESPONSE_DETAILS_LIST ) )
				{
					break;
				}
			}

			if( j + 1 >= m_nRequestProductRetryNum )
			{
				Global.Printf( "Error: getSkuDetails  Failed. " + ( j + 1 ) + " retry" );
			}

			if( skuDetails == null )
			{
				Global.Printf( "skuDetails is null" );
				return null;
			}

			// Only a reply with code 0 is unpacked; any other code is logged and dropped.
			int nResponse = skuDetails.getInt( RESPONSE_CODE );

			if( nResponse == BILLING_RESPONSE_RESULT_OK )
			{
				ArrayList<String> ret = skuDetails.getStringArrayList( RESPONSE_DETAILS_LIST );
				int nRetSize = ret.size();

				// An empty detail list returns null, not an empty array.
				if( nRetSize > 0 )
				{
					String strRet[] = new String[ nRetSize * SKUDETAIL_MAX ];

					for( i = 0;i < nRetSize;i++ )
					{
						try
						{
							// One missing key in any product's JSON discards the results for all
							// products.
							JSONObject json = new JSONObject( ret.get( i ) );
							strRet[ i * SKUDETAIL_MAX + SKUDETAIL_PRODUCTID ] = json.getString( SKUDETAIL_STR_PRODUCTID );
							strRet[ i * SKUDETAIL_MAX + SKUDETAIL_TITLE ] = json.getString( SKUDETAIL_STR_TITLE );
							strRet[ i * SKUDETAIL_MAX + SKUDETAIL_TYPE ] = json.getString( SKUDETAIL_STR_TYPE );
							strRet[ i * SKUDETAIL_MAX + SKUDETAIL_DESCRIPTION ] = json.getString( SKUDETAIL_STR_DESCRIPTION );
							strRet[ i * SKUDETAIL_MAX + SKUDETAIL_PRICE ] = json.getString( SKUDETAIL_STR_PRICE );
							strRet[ i * SKUDETAIL_MAX + SKUDETAIL_CURRENCYCODE ] = json.getString( SKUDETAIL_STR_CURRENCYCODE );
						}
						catch( JSONException e )
						{
							Global.Printf( "Exception: JSONObject" );
							return null;
						}
					}

					return strRet;
				}
				else
				{
					Global.Printf( "Fatal Error: getSkuDetails() returned a bundle with neither an error nor a detail list." );
					return null;
				}
			}
			else
				//	Error from Google.
			{
				Global.Printf( "Error: response = " + nResponse );
				return null;
			}
		}
		else
		{
			Global.Printf( "InAppBillingService is null" );
			return null;
		}
	}

	/*
	 * Purchase product (So the task will be changed to Google play). Result can be received by GetPurchaseProductResult().
	 */
	public int PurchaseProduct( NativeActivity act, String strSkuName, String strDeveloperPayload )
	{
		// Returns 0 when the purchase screen was launched and BILLING_RESPONSE_RESULT_ERROR for
		// local failures. Otherwise it returns Play's own non-zero code from getBuyIntent, such as
		// 7 for an item already owned, and nothing is launched.
		if( m_IInAppBillingService == null )
		{
			Global.Printf( "InAppBillingService is null" );
			return BILLING_RESPONSE_RESULT_ERROR;
		}

		Bundle buyIntentBundle;

		try
		{
			buyIntentBundle = m_IInAppBillingService.getBuyIntent( 3, act.getPackageName(), strSkuName, "inapp", strDeveloperPayload );

			if( buyIntentBundle == null )
			{
				Global.Printf( "buyIntentBundle is null" );
				return BILLING_RESPONSE_RESULT_ERROR;
			}
		}
		catch( RemoteException e )
		{
			Global.Printf( "Exception: getBuyIntent" );
			return BILLING_RESPONSE_RESULT_ERROR;
		}

		int nResponse = buyIntentBundle.getInt( RESPONSE_CODE );

		// A non-zero code is only logged here; it reaches the caller through the final return.
		if( nResponse != 0 )
		{
			Global.Printf( "Warning: Response of getBuyIntent is " + nResponse );
		}
		else
		{
			PendingIntent pendingIntent = buyIntentBundle.getParcelable( RESPONSE_BUY_INTENT );

			if( pendingIntent == null )
			{
				Global.Printf( "PendingIntent is null" );
				return BILLING_RESPONSE_RESULT_ERROR;
			}

			try
			{
				// The request code identifies this purchase in the activity result;
				// SetPurchaseProductResult must be fed from that callback.
				act.startIntentSenderForResult( pendingIntent.getIntentSender(), AskaActivity.ONACTIVITYRESULT_REQCODE_PURCHASEPRODUCT, new Intent(), 0, 0, 0 );
			}
			catch( IntentSender.SendIntentException e )
			{
				Global.Printf( "Exception: startIntentSenderForResult" );
				return BILLING_RESPONSE_RESULT_ERROR;
			}
		}

		return nResponse;
	}

	/*
	 * Call from NativeActivity#OnActivityResult event.
	 */
	public void SetPurchaseProductResult( int nResult, Intent data )
	{
		// Four entries are stored even when data is null, so readers can index 0 to 3 without a
		// length check.
		this.m_PurchaseProductResult = new Object[ 4 ];
		this.m_PurchaseProductResult[ 0 ] = Integer.valueOf( nResult );

		if( data != null )
		{
			// A result intent without RESPONSE_CODE counts as OK; nResult, the activity result
			// code, is kept separately in slot 0.
			this.m_PurchaseProductResult[ 1 ] = Integer.valueOf( data.getIntExtra( RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK ) );
			this.m_PurchaseProductResult[ 2 ] = data.getStringExtra( RESPONSE_INAPP_PURCHASE_DATA );
			this.m_PurchaseProductResult[ 3 ] = data.getStringExtra( RESPONSE_INAPP_DATA_SIGNATURE );
		}
		else
		{
			this.m_PurchaseProductResult[ 1 ] = Integer.valueOf( BILLING_RESPONSE_RESULT_ERROR );
			this.m_PurchaseProductResult[ 2 ] = null;
			this.m_PurchaseProductResult[ 3 ] = null;
		}

		// The flag is raised only after the array has been filled.
		this.m_bFinishedPurchaseProduct = true;
	}

	/*
	 * Get result of buying product. null if not finished.
	 */
	public Object[] GetPurchaseProductResult()
	{
		// Returns the stored array once per SetPurchaseProductResult call; later calls return null
		// until another result arrives, though the array itself is left in place.
		if( m_bFinishedPurchaseProduct )
		{
			m_bFinishedPurchaseProduct = false;
			return m_PurchaseProductResult;
		}

		return null;
	}

	/*
	 * Consume product. Return BILLING_RESPONSE_RESULT_*.
	 */
	public int ConsumeProduct( NativeActivity act, String strPurchaseToken )
	{
		if( m_IInAppBillingService == null )
		{
			Global.Printf( "InAppBillingService is null" );
			return BILLING_RESPONSE_RESULT_ERROR;
		}

		int nResponse;

		try
		{
			// The token is the purchaseToken field of a purchase's JSON data, the same field
			// DebugConsumeAllProduct reads before consuming.
			nResponse = m_IInAppBillingService.consumePurchase( 3, act.getPackageName(), strPurchaseToken );

			// A non-zero Play code, such as 8 for an item not owned, is returned unchanged; an
			// exception maps to BILLING_RESPONSE_RESULT_ERROR.
			if( nResponse != 0 )
			{
				Global.Printf( "Error: ConsumeProduct Failed. " + nResponse + ". " + strPurchaseToken );
				return nResponse;
			}
		}
		catch( RemoteException e )
		{
			Global.Printf( "Exception: consumePurchase" );
			return BILLING_RESPONSE_RESULT_ERROR;
		}

		return BILLING_RESPONSE_RESULT_OK;
	}

	/*
	 * Get purchase list.
	 */
	public String[] ReverifyProduct( NativeActivity act )
	{
		Bundle ownedItems;

		// Returns owned purchases as flat triples of product id, purchase JSON and signature; two
		// owned items give six strings, with the second item's signature at index 5. No purchases,
		// or any failure, gives null.
		if( m_IInAppBillingService != null )
		{
			String continueToken = null;
			List<String> purchaseList = new ArrayList<String>();

			// Pages through getPurchases: the first call passes a null token, and each later call
			// passes the token from the previous reply.
			do
			{
				try
				{
					ownedItems = m_IInAppBillingService.getPurchases( 3, act.getPackageName(), "inapp", continueToken );

					if( ownedItems == null )
					{
						Global.Printf( "ownedItems is null" );
						return null;
					}
				}
				catch( RemoteException e )
				{
					Global.Printf( "Exception: getPurchases" );
					return null;
				}

				int response = ownedItems.getInt( RESPONSE_CODE );

				// An error on any page discards the entries gathered from earlier pages.
				if( response != 0 )
				{
					Global.Printf( "Warning: Response of getPurchases is " + response );
					return null;
				}

				if( ( ownedItems.containsKey( RESPONSE_INAPP_PURCHASE_ITEM_LIST ) ) && ( ownedItems.containsKey( RESPONSE_INAPP_PURCHASE_DATA_LIST ) ) && ( ownedItems.containsKey( RESPONSE_INAPP_DATA_SIGNATURE_LIST ) ) )
				{
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList( RESPONSE_INAPP_PURCHASE_ITEM_LIST );
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList( RESPONSE_INAPP_PURCHASE_DATA_LIST );
					ArrayList<String> signatureList = ownedItems.getStringArrayList( RESPONSE_INAPP_DATA_SIGNATURE_LIST );

					// The three lists are read at the same index below, so their sizes must match
					// for each triple to line up.
					if( ( ownedSkus.size() != purchaseDataList.size() ) || ( ownedSkus.size() != signatureList.size() ) )
					{
						Global.Printf( "Fatal Error: Size of purchase list is wrong." );
						return null;
					}

					for( int i = 0;i < purchaseDataList.size();i++ )
					{
						String sku = (String)ownedSkus.get( i );
						purchaseList.add( sku );
						String purchaseData = (String)purchaseDataList.get( i );
						purchaseList.add( purchaseData );
						String signature = (String)signatureList.get( i );
						purchaseList.add( signature );
					}

					// TextUtils.isEmpty treats a missing (null) token as empty, which ends the
					// loop.
					continueToken = ownedItems.getString( RESPONSE_INAPP_CONTINUATION_TOKEN );
				}
				else
				{
					Global.Printf( "Fatal Error: Bundle returned from getPurchases() doesn't contain required fields." );
					return null;
				}
			}
			while( !TextUtils.isEmpty( continueToken ) );

			int nListSize = purchaseList.size();

			if( nListSize > 0 )
			{
				String strRet[] = new String[ nListSize ];

				for( int i = 0;i < nListSize;i++ )
				{
					strRet[ i ] = (String)purchaseList.get( i );
				}

				return strRet;
			}
		}
		else
		{
			Global.Printf( "InAppBillingService is null" );
			return null;
		}

		return null;
	}

	/*
	 * Consume all product for test buy.
	 */
	public void DebugConsumeAllProduct( NativeActivity act )
	{
		// Works only on the reply to a single getPurchases call made with a null continuation
		// token; no further pages are requested.
		String continueToken = null;
		Bundle ownedItems;

		try
		{
			ownedItems = m_IInAppBillingService.getPurchases( 3, act.getPackageName(), "inapp", continueToken );

			if( ownedItems == null )
			{
				Global.Printf( "ownedItems is null" );
				return;
			}
		}
		catch( RemoteException e )
		{
			Global.Printf( "Exception: getPurchases" );
			return;
		}

		int response = ownedItems.getInt( RESPONSE_CODE );

		if( response != 0 )
		{
			return;
		}

		ArrayList<String> purchaseList = ownedItems.getStringArrayList( RESPONSE_INAPP_PURCHASE_DATA_LIST );

		for( String strPurchaseData : purchaseList )
		{
			// A bad JSON entry or a failed consume is logged, and the loop moves on to the next
			// purchase.
			try
			{
				JSONObject json = new JSONObject( strPurchaseData );
				String purchaseToken = json.getString( PURCHASEDATA_STR_PURCHASETOKEN );
				int nRet;

				try
				{
					nRet = m_IInAppBillingService.consumePurchase( 3, act.getPackageName(), purchaseToken );

					// Only successful consumes are logged; non-zero codes pass silently.
					if( nRet == 0 )
					{
						Global.Printf( "===== Debug ConsumeProduct :" + purchaseToken );
					}
				}
				catch( RemoteException e )
				{
					Global.Printf( "Exception: consumePurchase" );
				}
			}
			catch( JSONException e )
			{
				Global.Printf( "Exception: JSONObject" );
			}
		}
	}
}
