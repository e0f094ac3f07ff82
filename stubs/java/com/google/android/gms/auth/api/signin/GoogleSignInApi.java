// Stand-in for Google Play services sign-in (Auth.GoogleSignInApi): no Google account is asked for. The sign-in
// succeeds only with the account a test set through the test hook setStandInAccount, and only when the sign-in
// screen returned data; otherwise it fails.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    private static GoogleSignInAccount account;

    /** Test hook of the stand-in: the account the next sign-in returns (null: sign-in fails). */
    public static void setStandInAccount(GoogleSignInAccount a) {
        account = a;
    }

    /** The intent of the (absent) Google sign-in screen. */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(data == null ? null : account);
    }
}
