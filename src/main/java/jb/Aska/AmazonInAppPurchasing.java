/*
 * Wraps Amazon's PurchasingService for a native activity and holds the results that arrive later
 * through AmazonPurchasingListener, so the caller can poll for them. Request methods start a
 * service call and return 0 at once. The listener then calls the Set/Add methods, which store a
 * result and raise a finished flag. Each Get method hands that result back once, clears the flag,
 * and returns null while the result is still pending. StartSetup registers the listener and must
 * run first; the marketplace fetched there and in OnResume decides the currency code written into
 * product details.
 */
package jb.Aska;

import android.app.NativeActivity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonInAppPurchasing {
	
	// Amazon In-app Purchasing product type
	private static final String SKUDETAIL_TYPE_CONSUMABLE = "CONSUMABLE";
	/**
	 * Written into each product's type slot; any product type other than consumable or entitled is
	 * reported as subscription.
	 */
	private static final String SKUDETAIL_TYPE_ENTITLED = "ENTITLED";
	private static final String SKUDETAIL_TYPE_SUBSCRIPTION = "SUBSCRIPTION";

	// SKUDetail array index
	private static final int SKUDETAIL_PRODUCTID = 0;
	/**
	 * Each product fills SKUDETAIL_MAX consecutive strings in one flat array, and field k of
	 * product i sits at i * SKUDETAIL_MAX + k.
	 */
	private static final int SKUDETAIL_TITLE = 1;
	private static final int SKUDETAIL_TYPE = 2;
	private static final int SKUDETAIL_DESCRIPTION = 3;
	private static final int SKUDETAIL_PRICE = 4;
	private static final int SKUDETAIL_CURRENCYCODE = 5;
	private static final int SKUDETAIL_MAX = 6;
	
	// result index
	public static final int RESPONSE_RESULT_OK = 0;
	/**
	 * Stored in slot 1 of the purchase result; the listener maps service request statuses onto
	 * these codes, and no code 2 is defined.
	 */
	public static final int RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int RESPONSE_RESULT_ERROR = 6;
	public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	// Amazon marketplace (US, GB, DE, ES, FR, IT, JP)
	private static final String MARKETPLACE_US = "US";
	/**
	 * Compared against m_strMarketplace, the marketplace from the last successful user data
	 * response.
	 */
	private static final String MARKETPLACE_GB = "GB";
	private static final String MARKETPLACE_DE = "DE";
	private static final String MARKETPLACE_ES = "ES";
	private static final String MARKETPLACE_FR = "FR";
	private static final String MARKETPLACE_IT = "IT";
	private static final String MARKETPLACE_JP = "JP";
	
	// currency code
	private static final String CURRENCYCODE_US = "USD";
	/**
	 * Chosen by marketplace; an unknown or null marketplace gives an empty currency code.
	 */
	private static final String CURRENCYCODE_GB = "GBP";
	private static final String CURRENCYCODE_DE = "EUR";
	private static final String CURRENCYCODE_ES = "EUR";
	private static final String CURRENCYCODE_FR = "EUR";
	private static final String CURRENCYCODE_IT = "EUR";
	private static final String CURRENCYCODE_JP = "JPY";
	
	// purchasing parameters
	public String m_strUserID;
	/**
	 * Set directly by the listener; both become null after a failed or unsupported user data
	 * request.
	 */
	public String m_strMarketplace;
	
	// results filled in by the listener
	private String[] m_strProductDetailResult;
	/**
	 * Four slots: 0 on success or -1 otherwise, the response code, the receipt ID, and the user
	 * ID.
	 */
	private Object[] m_PurchaseProductResult;
	/**
	 * Flat list of sku, receipt ID, user ID triples, accumulated across all pages of one
	 * purchase-updates request.
	 */
	private ArrayList<String> m_PurchaseUpdatesArrayList;
	private boolean m_bFinishedProductDetail;
	private boolean m_bFinishedPurchaseProduct;
	/**
	 * Public because the listener sets it when the last page arrives or the request fails.
	 */
	public boolean m_bFinishedPurchaseUpdates;
	
	public AmazonInAppPurchasing(){
		
	}
	
	/**
	 * Registers the listener with the application context and then asks for user data, so the
	 * marketplace can be known before product details are built; returns 0 once the listener is
	 * registered.
	 */
	public int StartSetup(NativeActivity act){
		int nRet = -1;
		
		PurchasingListener purchasingListener = new AmazonPurchasingListener(AmazonInAppPurchasing.this);
		if(purchasingListener == null){
			Global.Printf( "purchasingListener is null" );
			
		}else{
			PurchasingService.registerListener(act.getApplicationContext(), purchasingListener);
			PurchasingService.getUserData();
			
			Global.Printf( "Amazon In-app Purchasing is available. IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE );
			
			nRet = 0;
		}
		
		return nRet;
	}
	
	public void Dispose(NativeActivity act){
		
	}
	
	public void OnResume(){
		// Refreshes the user ID and marketplace each time the activity resumes.
		PurchasingService.getUserData();
	}
	
	public int RequestProduct( NativeActivity act, String[] strSkuNameArray ){
		Global.Printf( "RequestProduct called" );
		int nRet = 0;
		// The set drops duplicate SKU names; the details arrive later and are read with
		// GetProductDetailResult.
		Set<String> productSkus = new HashSet<String>();
		for( int i = 0; i < strSkuNameArray.length; i++ ){
			productSkus.add(strSkuNameArray[i]);
		}
		PurchasingService.getProductData(productSkus);
		return nRet;
	}
	
	public int PurchaseProduct( NativeActivity act, String strSkuName, String strDeveloperPayload ){
		int nRet = 0;
		Global.Printf( "PurchaseProduct skuName(" + strSkuName + "), developerPayload(" + strDeveloperPayload + ")" );
		// The developer payload is only logged here; the outcome is read later with
		// GetPurchaseProductResult.
		PurchasingService.purchase(strSkuName);
		return nRet;
	}
	
	public void SetProductDetailResult(Map<String, Product> productData){
		if ( productData != null && productData.size() > 0 ) {
			// Example: two products give 12 strings, and the second product's price is at 1 * 6 +
			// 4 = 10.
			m_strProductDetailResult = new String[ productData.size() * SKUDETAIL_MAX ];

			int nIndex = 0;
			// Products appear in the map's iteration order, not the order in which the SKUs were
			// requested.
			Iterator<Map.Entry<String, Product>> iter = productData.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String, Product> entry = iter.next();
				String strTypeResult = "";
				ProductType productType = entry.getValue().getProductType();
				if ( productType == ProductType.CONSUMABLE )
					strTypeResult = SKUDETAIL_TYPE_CONSUMABLE;
				else if ( productType == ProductType.ENTITLED )
					strTypeResult = SKUDETAIL_TYPE_ENTITLED;
				else
					strTypeResult = SKUDETAIL_TYPE_SUBSCRIPTION;

				// The currency comes from the account's marketplace, so every product in one
				// response gets the same code.
				String strCurrencyCode = "";
				if ( MARKETPLACE_US.equals(m_strMarketplace) )
					strCurrencyCode = CURRENCYCODE_US;
				else if ( MARKETPLACE_GB.equals(m_strMarketplace) )
					strCurrencyCode = CURRENCYCODE_GB;
				else if ( MARKETPLACE_DE.equals(m_strMarketplace) )
					strCurrencyCode = CURRENCYCODE_DE;
				else if ( MARKETPLACE_ES.equals(m_strMarketplace) )
					strCurrencyCode = CURRENCYCODE_ES;
				else if ( MARKETPLACE_FR.equals(m_strMarketplace) )
					strCurrencyCode = CURRENCYCODE_FR;
				else if ( MARKETPLACE_IT.equals(m_strMarketplace) )
					strCurrencyCode = CURRENCYCODE_IT;
				else if ( MARKETPLACE_JP.equals(m_strMarketplace) )
					strCurrencyCode = CURRENCYCODE_JP;
				
				
				m_strProductDetailResult[ nIndex * SKUDETAIL_MAX + SKUDETAIL_PRODUCTID ] = entry.getKey();
				m_strProductDetailResult[ nIndex * SKUDETAIL_MAX + SKUDETAIL_TITLE ] = entry.getValue().getTitle();
				m_strProductDetailResult[ nIndex * SKUDETAIL_MAX + SKUDETAIL_TYPE ] = strTypeResult;
				m_strProductDetailResult[ nIndex * SKUDETAIL_MAX + SKUDETAIL_DESCRIPTION ] = entry.getValue().getDescription();
				m_strProductDetailResult[ nIndex * SKUDETAIL_MAX + SKUDETAIL_PRICE ] = entry.getValue().getPrice();
				m_strProductDetailResult[ nIndex * SKUDETAIL_MAX + SKUDETAIL_CURRENCYCODE ] = strCurrencyCode;
				nIndex++;
			}
			
		} else {
			// An empty or failed response yields one empty string, so a finished call with no
			// products differs from null, which means still pending.
			m_strProductDetailResult = new String[1];
			m_strProductDetailResult[0] = "";
		}
		
		m_bFinishedProductDetail = true;	
	}
	
	/**
	 * Returns the stored details only once after the listener sets them, then null until the next
	 * response.
	 */
	public String[] GetProductDetailResult(){
		String[] strReturnArray;
		
		if(m_bFinishedProductDetail) {
			m_bFinishedProductDetail = false;
			strReturnArray = m_strProductDetailResult;
			
		}else
			strReturnArray = null;
		
		return strReturnArray;
	}
	
	public void SetPurchaseProductResult(int responseCode, Receipt purchaseData, UserData userData){
		// A fresh array each time, so an array handed out earlier is not overwritten.
		m_PurchaseProductResult = new Object[4];
		
		if( responseCode == RESPONSE_RESULT_OK ){
			m_PurchaseProductResult[0] = 0;
			m_PurchaseProductResult[1] = responseCode;
			// The receipt is read only for the OK code; every other code arrives from the listener
			// with a null receipt.
			m_PurchaseProductResult[2] = purchaseData.getReceiptId();
			m_PurchaseProductResult[3] = userData.getUserId();
			
		}else{
			m_PurchaseProductResult[0] = -1;
			m_PurchaseProductResult[1] = responseCode;
			m_PurchaseProductResult[2] = null;
			m_PurchaseProductResult[3] = null;
		}
		
		m_bFinishedPurchaseProduct = true;
	}
	
	/**
	 * Same one-shot polling as GetProductDetailResult: the result is returned once, then null.
	 */
	public Object[] GetPurchaseProductResult(){
		Object[] PurchaseProductResult;
		
		if(m_bFinishedPurchaseProduct) {
			m_bFinishedPurchaseProduct = false;
			PurchaseProductResult = m_PurchaseProductResult;
			
		}else
			PurchaseProductResult = null;
		
		return PurchaseProductResult;
	}
	
	public int ConsumeProduct( NativeActivity act, String receiptID ){
		int nRet = 0;
		Global.Printf( "ConsumeProduct receiptID(" + receiptID + ")" );
		// Tells the service that this receipt's item was delivered.
		PurchasingService.notifyFulfillment(receiptID, FulfillmentResult.FULFILLED);
		return nRet;
	}
	
	public int ReverifyProduct( NativeActivity act ){
		int nRet = 0;
		Global.Printf( "ReverifyProduct called");
		// Reset before the request, so results from an earlier request are dropped; the listener
		// fetches any further pages itself.
		m_PurchaseUpdatesArrayList = new ArrayList<String>();
		m_bFinishedPurchaseUpdates = false;
		PurchasingService.getPurchaseUpdates(false);
		return nRet;
	}
	
	/**
	 * Adds three strings per receipt; all receipts of one page share the same user ID.
	 */
	public void AddPurchaseUpdatesResult(List<Receipt> receipts, UserData userData){
		Iterator<Receipt> iter = receipts.iterator();
		while (iter.hasNext()) {
			Receipt receipt = iter.next();
			m_PurchaseUpdatesArrayList.add(receipt.getSku());
			m_PurchaseUpdatesArrayList.add(receipt.getReceiptId());
			m_PurchaseUpdatesArrayList.add(userData.getUserId());
    	}
	}
	
	public String[] GetPurchaseUpdatesResult(){		
		String[] strReturnArray;
		
		if(m_bFinishedPurchaseUpdates) {
			m_bFinishedPurchaseUpdates = false;
			int nStrNum = m_PurchaseUpdatesArrayList.size();
			// With no receipts this returns a single empty string; for example, two receipts give
			// six strings: sku, receipt ID, user ID, then the same again.
			if( nStrNum <= 0 ){
				strReturnArray = new String[1];
				strReturnArray[0] = "";
				
			}else{
				strReturnArray = new String[nStrNum];

				for( int i = 0; i < nStrNum; i++ ){
					strReturnArray[i] = m_PurchaseUpdatesArrayList.get(i);
				}
			}
		}else
			strReturnArray = null;
		
		return strReturnArray;
	}
}
