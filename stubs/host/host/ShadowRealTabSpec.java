/*
 * Host stand-in (Robolectric), not part of the app: replaces Robolectric's TabSpec shadow, which
 * keeps indicator and content apart from the framework, so that TabHost.TabSpec runs as on a device
 * (goes with ShadowRealTabHost).
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
