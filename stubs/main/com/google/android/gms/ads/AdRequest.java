/*
 * Stand-in for the Google Mobile Ads request (see AdView): an empty request, built as the SDK
 * builds it.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
