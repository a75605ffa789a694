/*
 * Receives Amazon purchasing callbacks and passes each result into the AmazonInAppPurchasing
 * instance it was built with. User data responses set that instance's user ID and marketplace
 * fields. Product data, purchase and purchase-updates responses go through its setter methods or
 * finished flag, which the caller polls. Purchase-updates pages are chained by requesting the next
 * page until the service reports no more.
 */
package jb.Aska;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

class AmazonPurchasingListener implements PurchasingListener {
	
	/**
	 * The instance whose fields and setters receive every callback's result.
	 */
	private final AmazonInAppPurchasing iap;

	public AmazonPurchasingListener(final AmazonInAppPurchasing iap) {
	    this.iap = iap;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
	    final UserDataResponse.RequestStatus status = response.getRequestStatus();
	    Global.Printf( "onUserDataResponse: RequestStatus (" + status + ")" );
	    
	    switch (status) {
	    case SUCCESSFUL:
	        Global.Printf( "UserData: userID (" + response.getUserData().getUserId() + "), marketplace (" + response.getUserData().getMarketplace() + ")" );
	        // The marketplace stored here later selects the currency code in
	        // SetProductDetailResult.
	        iap.m_strUserID = response.getUserData().getUserId();
	        iap.m_strMarketplace = response.getUserData().getMarketplace();
	        break;
	    case FAILED:
        case NOT_SUPPORTED:
            // Cleared so that product details built afterwards carry an empty currency code.
            iap.m_strUserID = null;
        	iap.m_strMarketplace = null;
    	  	break;
	    }
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
	    final ProductDataResponse.RequestStatus status = response.getRequestStatus();
	    Global.Printf( "onProductDataResponse: RequestStatus (" + status + ")" );
	    
	    switch (status) {
	    case SUCCESSFUL:
	    	// Unavailable SKUs are only counted in the log; they are absent from the product data
	    	// map.
	    	Set<String> unavailableSkus = response.getUnavailableSkus();
    		if( unavailableSkus.size() > 0 ){
				Global.Printf( "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus" );
			}
			
    		iap.SetProductDetailResult(response.getProductData());
	        break;
	    case FAILED:
        case NOT_SUPPORTED:
      	  	Global.Printf( "onProductDataResponse: failed, should retry request" );
      	  	// Null makes the poller receive the one-element empty result rather than waiting
      	  	// forever.
      	  	iap.SetProductDetailResult(null);
      	    break;
	    }
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	    final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
	    Global.Printf( "onPurchaseUpdatesResponse: RequestStatus (" + status + ")" );
	    
	    switch (status) {
	    case SUCCESSFUL:
	        // Empty pages add nothing to the list.
	        if (response.getReceipts().size() > 0) {
	        	iap.AddPurchaseUpdatesResult(response.getReceipts(), response.getUserData());
	        }

	        if (response.hasMore()) {
	            // Each further page comes back through this method; the finished flag stays false
	            // until the last page.
	            PurchasingService.getPurchaseUpdates(false);
	        } else {
	            iap.m_bFinishedPurchaseUpdates = true;
	        }
	        break;
	    case FAILED:
        case NOT_SUPPORTED:
      	  	Global.Printf( "onPurchaseUpdatesResponse: failed, should retry request" );
      	    // A failure still sets the flag, so polling ends with whatever receipts were already
      	    // collected.
      	    iap.m_bFinishedPurchaseUpdates = true;
      	  	break;
	    }
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
	    final String requestId = response.getRequestId().toString();
	    final String userId = response.getUserData().getUserId();
	    final PurchaseResponse.RequestStatus status = response.getRequestStatus();
	    Global.Printf( "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")" );
	    
	    switch (status) {
	    case SUCCESSFUL:
	    	// Only a successful purchase passes the receipt; already purchased maps to 7, an
	    	// invalid SKU to 4, and failed or unsupported to 6, each with a null receipt.
	    	iap.SetPurchaseProductResult(iap.RESPONSE_RESULT_OK, response.getReceipt(), response.getUserData());
	        break;
	    case ALREADY_PURCHASED:
	    	iap.SetPurchaseProductResult(iap.RESPONSE_RESULT_ITEM_ALREADY_OWNED, null, response.getUserData());
	    	break;
	    case INVALID_SKU:
	    	iap.SetPurchaseProductResult(iap.RESPONSE_RESULT_ITEM_UNAVAILABLE, null, response.getUserData());
	    	break;
        case FAILED:
        case NOT_SUPPORTED:
        	iap.SetPurchaseProductResult(iap.RESPONSE_RESULT_ERROR, null, response.getUserData());
      	  	break;
	    }
	}

}
