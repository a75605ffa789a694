/*
 * Exercises Google Play billing against PlayStore, which install() puts in place and whose
 * products and purchase answers the tests control. Product lookup and reverify answer
 * synchronously, while a purchase waits until answerPurchase delivers the store's reply to the
 * activity. Codes checked: 0 for success, 4 for an unknown product, 7 when the product is still
 * owned, 8 for consuming a token twice, -1 when billing is unavailable.
 */
package jb.Aska;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import host.PlayStore;

import jp.co.prilevia.mistgears.EMActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class GooglePlayBillingTest extends AppTest {
    private PlayStore store;

    private EMActivity startWithStore() throws Exception {
        // The store and its product exist before the activity starts, so it finds them at startup;
        // idle lets startup work finish.
        store = PlayStore.install();
        store.addProduct("gem100", "100 gems", "A bag of gems", "¥120", "JPY");
        EMActivity activity = start(launchIntent());
        idle();
        return activity;
    }

    @Test
    public void paidPurchaseIsReverifiedAndConsumedOnce() throws Exception {
        EMActivity activity = startWithStore();
        assertEquals(0, activity.CanPurchaseDevice());
        // The unknown "missing" is left out; only gem100's six fields come back, with "inapp" as
        // its type.
        assertArrayEquals(new String[] { "gem100", "100 gems", "inapp", "A bag of gems", "¥120", "JPY" },
                activity.RequestProduct_GooglePlay(new String[] { "gem100", "missing" }));

        assertEquals(0, activity.PurchaseProduct("gem100", "payload1"));
        // Null until answerPurchase delivers the store's reply.
        assertNull(activity.GetPurchaseProductResult());
        store.answerPurchase(activity, true);
        Object[] result = activity.GetPurchaseProductResult();
        assertEquals(0, result[0]);
        assertEquals(0, result[1]);
        // Index 2 is purchase JSON carrying the developer payload as passed and the purchase token
        // used to consume.
        JSONObject purchase = new JSONObject((String) result[2]);
        assertEquals("payload1", purchase.getString("developerPayload"));
        // The result is handed out once.
        assertNull(activity.GetPurchaseProductResult());

        // Reverify gives the sku, the purchase JSON and the value from index 3 of the purchase
        // result.
        assertArrayEquals(new String[] { "gem100", (String) result[2], (String) result[3] }, activity.ReverifyProduct_GooglePlay());
        // gem100 is still owned until consumed, so a second purchase gives 7.
        assertEquals(7, activity.PurchaseProduct("gem100", "payload2"));
        String token = purchase.getString("purchaseToken");
        assertEquals(0, activity.ConsumeProduct(token));
        // Consuming the same token again gives 8, and nothing is left to reverify.
        assertEquals(8, activity.ConsumeProduct(token));
        assertNull(activity.ReverifyProduct_GooglePlay());
    }

    @Test
    public void withoutStoreBillingIsUnavailableAndNothingIsUnbound() {
        // Makes unbindService throw when called, so the test fails if the activity unbinds
        // anything while no store is present.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        ActivityController<EMActivity> controller = Robolectric.buildActivity(EMActivity.class, launchIntent());
        EMActivity activity = start(controller);
        idle();
        assertEquals(-1, activity.CanPurchaseDevice());
        assertNull(activity.RequestProduct_GooglePlay(new String[] { "gem100" }));
        // Destroyed inside the test, so an unbind during teardown fails this test rather than the
        // shared close.
        controller.pause().stop().destroy();
    }

    @Test
    public void unknownProductsAreRefused() throws Exception {
        EMActivity activity = startWithStore();
        assertNull(activity.RequestProduct_GooglePlay(new String[] { "missing" }));
        // An unknown sku is refused with 4 at once, with no store answer needed.
        assertEquals(4, activity.PurchaseProduct("missing", ""));
    }

    @Test
    public void unpaidPurchaseIsCancelledAndHandedOutOnce() throws Exception {
        EMActivity activity = startWithStore();
        activity.PurchaseProduct("gem100", "");
        store.answerPurchase(activity, false);
        // An unpaid answer gives -1 with code 1, handed out once, and leaves nothing to reverify.
        assertArrayEquals(new Object[] { -1, 1, null, null }, activity.GetPurchaseProductResult());
        assertNull(activity.GetPurchaseProductResult());
        assertNull(activity.ReverifyProduct_GooglePlay());
    }

    @Test
    public void debugConsumeAllProductEmptiesThePurchases() throws Exception {
        EMActivity activity = startWithStore();
        activity.PurchaseProduct("gem100", "");
        store.answerPurchase(activity, true);
        // After the debug helper consumes every purchase, reverify has nothing left.
        AskaActivity.m_InAppBilling.DebugConsumeAllProduct(activity);
        assertNull(activity.ReverifyProduct_GooglePlay());
    }
}
