// Stand-in for Google Play services GoogleApiAvailability: the code only declares fields of this type.
package com.google.android.gms.common;

public class GoogleApiAvailability {
}
