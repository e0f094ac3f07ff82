// Stand-in for Google Play services ConnectionResult: the code only declares fields of this type.
package com.google.android.gms.common;

public class ConnectionResult {
}
