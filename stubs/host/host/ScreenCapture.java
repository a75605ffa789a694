/*
 * Host stand-in for the device's screen capture, which Robolectric lacks. A granted capture
 * request gives a media projection; its virtual display shows the top window, one frame, and hands
 * that frame to the surface it was given; an image read from that surface has one RGBA plane with
 * the frame's pixels.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ScreenCapture {
    /** The last frame the virtual display showed. */
    private static Bitmap frame;

    private ScreenCapture() {
    }

    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                return null;
            }
            Context app = RuntimeEnvironment.getApplication();
            return new MediaProjection(app, null, app.getSystemService(DisplayManager.class));
        }
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        }

        /**
         * The callback and handler are ignored here, so no VirtualDisplay.Callback event is ever
         * delivered; the platform passes them on to the display it creates.
         */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                final Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            VirtualDisplay display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                    .createVirtualDisplay(name, width, height, dpi, surface, flags);
            new Handler(Looper.getMainLooper()).post(() -> {
                List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
                // Only one frame is drawn, once the main looper runs this post; a platform
                // projection keeps sending frames while its display lives.
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                windows.get(windows.size() - 1).draw(new Canvas(frame));
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            });
            return display;
        }

        /** The device's projection service is not here; stopping leaves nothing to release. */
        @Implementation
        protected void stop() {
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowFrameImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws ClassNotFoundException {
            ByteBuffer pixels = ByteBuffer.allocateDirect(frame.getByteCount());
            frame.copyPixelsToBuffer(pixels);
            pixels.rewind();
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass, ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, frame.getRowBytes()), ClassParameter.from(int.class, 4),
                    ClassParameter.from(ByteBuffer.class, pixels)));
            return planes;
        }
    }
}
