/*
 * Stand-in for the Amazon Appstore SDK's PurchasingService, which is also the store here: it keeps
 * a signed-in user (none until the host signs one in), a catalogue (none until the host adds
 * products) and the owned receipts (none: unpaid). Each request returns its RequestId at once; the
 * answer reaches the registered listener later, posted to the main looper. A purchase fails unless
 * a test's own call to payNextPurchase has made the next one pay.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    /**
     * Always true here, while Amazon's SDK sets it by whether the app runs in the test sandbox.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener listener;
    private static UserData user;
    private static final Map<String, Product> catalogue = new HashMap<>();
    private static final List<Receipt> owned = new ArrayList<>();
    private static boolean payNext;

    private PurchasingService() {
    }

    /** Host side: signs a user in, or out with a null id. */
    public static void signIn(String userId, String marketplace) {
        user = (userId == null) ? null : new UserData(userId, marketplace);
    }

    /** Host side: puts a product on sale. */
    public static void addProduct(Product product) {
        catalogue.put(product.getSku(), product);
    }

    /** A test's own call: the next purchase of a product on sale pays. */
    public static void payNextPurchase() {
        payNext = true;
    }

    /** Host side: an empty store, as after a fresh install. */
    public static void reset() {
        listener = null;
        user = null;
        catalogue.clear();
        owned.clear();
        payNext = false;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        final UserDataResponse response = new UserDataResponse(user == null
                ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL, userData());
        answer(() -> listener.onUserDataResponse(response));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> found = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(
                ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable)));
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final Product product = catalogue.get(sku);
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        Receipt receipt = null;
        if (product == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (product.getProductType() == ProductType.ENTITLED && find(sku) != null) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (payNext) {
            payNext = false;
            receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType());
            owned.add(receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        final PurchaseResponse response = new PurchaseResponse(id, status, userData(), receipt);
        answer(() -> listener.onPurchaseResponse(response));
        return id;
    }

    public static RequestId notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Receipt receipt : owned) {
            if (receipt.getReceiptId().equals(receiptId)) {
                if (result == FulfillmentResult.FULFILLED && receipt.getProductType() == ProductType.CONSUMABLE) {
                    owned.remove(receipt);
                }
                break;
            }
        }
        return new RequestId();
    }

    /**
     * The reset flag is ignored, so every owned receipt comes each time with no more pages; with
     * reset false, Amazon's SDK sends only changes since the last call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> receipts = new ArrayList<>(owned);
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, userData(), receipts, false)));
        return id;
    }

    private static Receipt find(String sku) {
        for (Receipt receipt : owned) {
            if (receipt.getSku().equals(sku)) {
                return receipt;
            }
        }
        return null;
    }

    private static UserData userData() {
        return user == null ? new UserData(null, null) : user;
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
