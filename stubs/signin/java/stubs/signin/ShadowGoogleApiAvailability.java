/*
 * Stand-in for Google Play services on the Robolectric host (not rebuilt): reports them present,
 * so the app's sign-in path runs to the sign-in stand-in (GoogleAccounts).
 */
package stubs.signin;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.common.GoogleApiAvailability")
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return 0; // ConnectionResult.SUCCESS
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return 0;
    }
}
