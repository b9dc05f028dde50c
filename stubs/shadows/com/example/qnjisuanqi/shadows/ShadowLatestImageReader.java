// Stand-in for the screen capture path: Robolectric's native-graphics ImageReader shadow, except that
// acquireLatestImage (whose native image release never returns here) takes the next image instead.
package com.example.qnjisuanqi.shadows;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeImageReader;

/**
 * Same @Implements settings as ShadowNativeImageReader; its own picker chooses this class in NATIVE
 * graphics mode (the inherited picker would choose ShadowNativeImageReader).
 */
@Implements(
        value = ImageReader.class,
        minSdk = 28,
        isInAndroidSdk = false,
        shadowPicker = ShadowLatestImageReader.Picker.class,
        callNativeMethodsByDefault = true)
public class ShadowLatestImageReader extends ShadowNativeImageReader {
    @RealObject
    private ImageReader reader;

    @Implementation
    protected Image acquireLatestImage() {
        // Gives the oldest pending image and closes none, while Android's acquireLatestImage
        // returns the newest and closes the older ones.
        return reader.acquireNextImage();
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowImageReader.class, ShadowLatestImageReader.class);
        }

        @Override
        protected int getMinApiLevel() {
            return 28;
        }
    }
}
