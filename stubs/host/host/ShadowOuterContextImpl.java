/*
 * Host fix for broadcast delivery: on a device, a receiver registered through an activity gets that
 * activity (ContextImpl's outer context) in onReceive; Robolectric hands it the bare ContextImpl.
 * This keeps the rest of Robolectric's ContextImpl and passes the outer context on, as a device does.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.ForType;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowOuterContextImpl extends ShadowContextImpl {
    @RealObject private Context realContext;

    @Override
    @Implementation
    protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
        final Context outer = reflector(ContextImplReflector.class, realContext).getOuterContext();
        return super.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(outer, intent);
            }
        }, filter);
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface ContextImplReflector {
        Context getOuterContext();
    }
}
