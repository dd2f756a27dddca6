/*
 * Host stand-in (Robolectric shadow, start only): Play services' check that an installed package, or
 * the package of a caller's uid, is signed by Google. On this device the Play services and Play Store
 * packages that PlayServicesStandIn installs are; no other package is.
 */
package host;

import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.common.GoogleSignatureVerifier", isInAndroidSdk = false)
public class ShadowGoogleSignatureVerifier {

    /** GoogleSignatureVerifier.zza(PackageInfo, boolean): whether the package carries Google's signature. */
    @Implementation
    protected static boolean zza(PackageInfo info, boolean publicOnly) {
        // Only the package name decides here; no signature in the PackageInfo is read, where the
        // real verifier compares the package's signatures.
        return info != null && PlayServicesStandIn.isGoogles(info.packageName);
    }

    @Implementation
    protected boolean isUidGoogleSigned(int uid) {
        String[] packages = RuntimeEnvironment.getApplication().getPackageManager().getPackagesForUid(uid);
        for (String name : packages == null ? new String[0] : packages) {
            if (PlayServicesStandIn.isGoogles(name)) {
                return true;
            }
        }
        return false;
    }
}
