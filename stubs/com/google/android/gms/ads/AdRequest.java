// Stand-in for the Google Mobile Ads banner request: carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
}
