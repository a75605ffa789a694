/*
 * Host stand-in for the native game engine's side of the launcher EMActivity: it records the deep
 * links that callbackDynamicLinks hands to the engine (from background threads).
 */
package host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.prilevia.mistgears.EMActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EMActivity.class)
public class ShadowEMActivity extends ShadowAskaActivity {
    private final List<String> deepLinks = new CopyOnWriteArrayList<>();

    @Implementation
    protected void callbackDynamicLinks(String deepLink) {
        deepLinks.add(deepLink);
    }

    public List<String> getDeepLinks() {
        return deepLinks;
    }
}
