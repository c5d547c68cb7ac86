// Stand-in for the Google Mobile Ads listener (minified callback names b, d, e, f).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void b() {
    }

    public void d() {
    }

    public void e() {
    }

    public void f() {
    }
}
