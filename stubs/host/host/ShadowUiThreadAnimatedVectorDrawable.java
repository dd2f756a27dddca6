/*
 * Host stand-in (Robolectric), not part of the app: the device's windows draw through a ThreadedRenderer, whose
 * render thread on the host never runs an animated vector drawable's animation nor tells its end, and the screen (a
 * software canvas) shows what the UI thread's drawable holds; so such a drawable (a Material check box's tick in its
 * animated state list, say) stood at its first frame. With native graphics this shadow, Robolectric's own one
 * besides, runs each such animation on the UI thread (the framework's way on a software canvas), where the device's
 * frames move it to its end.
 */
package host;

import android.graphics.drawable.AnimatedVectorDrawable;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeAnimatedVectorDrawable;

@Implements(value = AnimatedVectorDrawable.class, minSdk = 26, callNativeMethodsByDefault = true,
        shadowPicker = ShadowUiThreadAnimatedVectorDrawable.Picker.class)
public class ShadowUiThreadAnimatedVectorDrawable extends ShadowNativeAnimatedVectorDrawable {

    @Filter
    @Override
    protected void start() {
        realAnimatedVectorDrawable.forceAnimationOnUI();
        super.start();
    }

    @Filter
    protected void reverse() {
        realAnimatedVectorDrawable.forceAnimationOnUI();
    }

    /** With legacy graphics the drawable has no shadow, as with Robolectric's own picker. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(null, ShadowUiThreadAnimatedVectorDrawable.class);
        }
    }
}
