/*
 * Host stand-in for the Play Store's in-app billing service (API 3), on the Robolectric device. It
 * keeps a catalogue (none until the host adds products) and the owned purchases (none: unpaid).
 * getBuyIntent hands out a PendingIntent to its purchase screen; that screen's answer reaches the
 * app as an activity result through answerPurchase, unpaid unless a test's own call says paid.
 * Purchase data is signed with a key the store makes when it starts.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PlayStore extends IInAppBillingService.Stub {
    private static final String PACKAGE = "com.android.vending";

    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Owned purchases by purchase token: SKU, purchase data and signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private final KeyPair key;
    private String pendingSku;
    private String pendingPayload;

    private PlayStore() throws GeneralSecurityException {
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** Installs the store on the device, where the app binds to its billing service. */
    public static PlayStore install() throws GeneralSecurityException {
        PlayStore store = new PlayStore();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PACKAGE;
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PACKAGE, info.serviceInfo.name), store);
        return store;
    }

    public void addProduct(String sku, String title, String description, String price, String currencyCode)
            throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("title", title).put("type", "inapp")
                .put("description", description).put("price", price).put("price_currency_code", currencyCode));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 with type "inapp" answers 0 here; the Play billing service also
        // supports "subs".
        return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!catalogue.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 4);
        } else if (owns(sku)) {
            result.putInt("RESPONSE_CODE", 7);
        } else {
            pendingSku = sku;
            pendingPayload = developerPayload;
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE);
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    /**
     * The purchase screen's answer to the app's last request: cancelled and unpaid, or, only when
     * a test asks for it, paid, with the purchase recorded as owned.
     */
    public void answerPurchase(Activity activity, boolean paid) throws GeneralSecurityException, JSONException {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent data = new Intent();
        if (!paid) {
            data.putExtra("RESPONSE_CODE", 1);
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, data);
            return;
        }
        String token = UUID.randomUUID().toString();
        // Purchase data here holds only productId, purchaseToken and developerPayload. The Play
        // Store's purchase data also carries fields such as orderId, packageName, purchaseTime and
        // purchaseState.
        String purchaseData = new JSONObject().put("productId", pendingSku).put("purchaseToken", token)
                .put("developerPayload", pendingPayload).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(purchaseData.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(token, new String[] { pendingSku, purchaseData, signature });
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle result = new Bundle();
        // All owned purchases come back in one answer with no INAPP_CONTINUATION_TOKEN, and type
        // and continuationToken are ignored. The Play Store can split its answer into pages
        // through that token.
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private boolean owns(String sku) {
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }
}
