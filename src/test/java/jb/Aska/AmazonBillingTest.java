/*
 * Drives the activity's Amazon in-app purchasing through PurchasingService, whose products,
 * signed-in user and next payment each test sets before or during the run. Requests return at
 * once, and their answers can only be read after idle() has run the main looper, so the tests
 * expect null before idling and the result after. The product details getter hands out its answer
 * once; a second read gives null. Product, purchase and reverify answers come back as flat arrays
 * whose positions the assertions spell out.
 */
package jb.Aska;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;

import jp.co.prilevia.mistgears.EMActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AmazonBillingTest extends AppTest {
    @Before
    public void installFromAmazon() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Sets the app's installer package name before each test; with it the activity reports
        // store type 2, as the product details test checks.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(pkg, "com.amazon.venezia");
        // Called before addProduct, so each test starts with exactly the two products below.
        PurchasingService.reset();
        // The price string is passed back unchanged as index 4 of the details array.
        PurchasingService.addProduct(new Product("gem100", ProductType.CONSUMABLE, "100 gems", "A bag of gems", "120"));
        PurchasingService.addProduct(new Product("premium", ProductType.ENTITLED, "Premium", "No limits", "480"));
    }

    /**
     * Signs in before the activity starts, so the user is there when the activity first asks; idle
     * lets that answer arrive.
     */
    private EMActivity startSignedIn() {
        PurchasingService.signIn("user1", "JP");
        EMActivity activity = start(launchIntent());
        idle();
        return activity;
    }

    @Test
    public void userSignedInWhilePausedIsReadOnResume() {
        // Built by hand to keep the controller for pause and resume.
        ActivityController<EMActivity> controller = Robolectric.buildActivity(EMActivity.class, launchIntent());
        start(controller);
        idle();
        // Nobody is signed in yet, so no user ID has been stored.
        assertNull(AskaActivity.m_AmazonInAppPurchasing.m_strUserID);
        controller.pause();
        // The sign-in happens while paused; the asserts after resume show the user ID and
        // marketplace are read again on resume.
        PurchasingService.signIn("user1", "DE");
        controller.resume();
        idle();
        assertEquals("user1", AskaActivity.m_AmazonInAppPurchasing.m_strUserID);
        assertEquals("DE", AskaActivity.m_AmazonInAppPurchasing.m_strMarketplace);
    }

    @Test
    public void productDetailsComeOnceTheStoreHasAnswered() {
        EMActivity activity = startSignedIn();
        assertEquals(2, activity.GetStoreType());
        assertEquals(0, activity.RequestProduct_Amazon(new String[] { "gem100" }));
        // RequestProduct_Amazon returned 0 at once, but the details stay null until the looper
        // runs.
        assertNull(activity.GetProductDetailResult_Amazon());
        idle();
        // Order: sku, title, product type name, description, price, currency; marketplace JP gives
        // JPY.
        assertArrayEquals(new String[] { "gem100", "100 gems", "CONSUMABLE", "A bag of gems", "120", "JPY" },
                activity.GetProductDetailResult_Amazon());
        assertNull(activity.GetProductDetailResult_Amazon());
    }

    @Test
    public void withoutUserTheCurrencyIsEmptyAndNothingFoundGivesEmptyString() {
        EMActivity activity = start(launchIntent());
        activity.RequestProduct_Amazon(new String[] { "premium" });
        idle();
        // With no user there is no marketplace, so the currency slot at index 5 is empty.
        assertEquals("", activity.GetProductDetailResult_Amazon()[5]);
        activity.RequestProduct_Amazon(new String[] { "unknown" });
        idle();
        // A sku the service does not know gives a one-element array holding an empty string.
        assertArrayEquals(new String[] { "" }, activity.GetProductDetailResult_Amazon());
    }

    @Test
    public void purchaseAnswersUnknownUnpaidPaidAndOwned() {
        EMActivity activity = startSignedIn();
        activity.PurchaseProduct("unknown", "payload");
        idle();
        // Index 0 is -1 for a refused purchase and 0 for a paid one, index 1 a code, index 2 the
        // receipt, index 3 the user ID; code 4 is an unknown sku.
        assertArrayEquals(new Object[] { -1, 4, null, null }, activity.GetPurchaseProductResult());
        activity.PurchaseProduct("premium", "payload");
        // The result stays null until the service has answered.
        assertNull(activity.GetPurchaseProductResult());
        idle();
        // Without payNextPurchase the purchase is not paid, which gives code 6.
        assertArrayEquals(new Object[] { -1, 6, null, null }, activity.GetPurchaseProductResult());
        // Called before each purchase that should be paid.
        PurchasingService.payNextPurchase();
        activity.PurchaseProduct("premium", "payload");
        idle();
        Object[] paid = activity.GetPurchaseProductResult();
        assertEquals(0, paid[0]);
        assertEquals("user1", paid[3]);
        activity.PurchaseProduct("premium", "payload");
        idle();
        // premium is entitled and already held, so buying it again gives code 7.
        assertEquals(7, activity.GetPurchaseProductResult()[1]);
    }

    @Test
    public void reverifyGivesTriplesAndDropsAFulfilledConsumable() {
        EMActivity activity = startSignedIn();
        PurchasingService.payNextPurchase();
        activity.PurchaseProduct("gem100", "");
        idle();
        // Index 2 of a paid result is the receipt that ConsumeProduct takes later.
        String gemReceipt = (String) activity.GetPurchaseProductResult()[2];
        PurchasingService.payNextPurchase();
        activity.PurchaseProduct("premium", "");
        idle();
        String premiumReceipt = (String) activity.GetPurchaseProductResult()[2];

        assertEquals(0, activity.ReverifyProduct_Amazon());
        assertNull(activity.GetReverifyProductResult_Amazon());
        idle();
        // One sku, receipt, user triple per owned purchase.
        assertArrayEquals(new String[] { "gem100", gemReceipt, "user1", "premium", premiumReceipt, "user1" },
                activity.GetReverifyProductResult_Amazon());

        // Consuming the gem receipt returns 0; the next reverify drops gem100 but keeps the
        // entitled premium.
        assertEquals(0, activity.ConsumeProduct(gemReceipt));
        activity.ReverifyProduct_Amazon();
        idle();
        assertArrayEquals(new String[] { "premium", premiumReceipt, "user1" }, activity.GetReverifyProductResult_Amazon());
    }
}
