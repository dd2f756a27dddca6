/*
 * Host stand-in (Robolectric), not part of the app: Robolectric's own ViewAnimator shadow keeps the
 * shown child in a field of its own, which the framework's removeView never moves, so after the shown
 * child is removed it names a child that is gone. This shadow replaces it and shadows nothing, so the
 * framework's ViewAnimator runs as on a device.
 */
package host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
