/*
 * Stand-in for the Google Mobile Ads banner view, which no registry here serves. It loads no ad
 * and makes no network call: it keeps what it is given and, with nothing in it, takes no room in the layout.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String mAdUnitId;
	private AdSize mAdSize;
	private AdRequest mRequest;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	/** No ad is fetched: the request is kept until destroy(). */
	public void loadAd(AdRequest request) {
		mRequest = request;
	}

	public void destroy() {
		mRequest = null;
	}
}
