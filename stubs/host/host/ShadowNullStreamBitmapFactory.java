/*
 * Host stand-in (Robolectric, tests only), not part of the app: Robolectric's legacy BitmapFactory
 * shadow throws for a missing stream, where a device's BitmapFactory.decodeStream(null) returns no
 * bitmap (a contact without a photo); every other call stays with Robolectric's shadow.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

@Implements(BitmapFactory.class)
public class ShadowNullStreamBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeStream(InputStream is) {
        return is == null ? null : ShadowBitmapFactory.decodeStream(is);
    }
}
