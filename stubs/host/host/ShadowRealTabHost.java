/*
 * Host stand-in (Robolectric), not part of the app: Robolectric's own TabHost shadow keeps its tabs
 * apart from the real TabWidget and finds the TabWidget only in an activity's content view. This
 * shadow replaces it and shadows nothing, so the framework's TabHost runs as on a device.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
