// Stand-in for Google Play services GoogleApiClient: the code only declares fields of this type.
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
