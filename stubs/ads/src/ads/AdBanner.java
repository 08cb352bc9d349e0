/*
 * Stand-in for the ad network's banner. Ads are not rebuilt here: this is a plain grey strip with
 * the word "Ad" on it that counts how often an ad was asked for.
 */
package ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdBanner extends TextView {

	private int loadedAds = 0;

	public AdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFBDBDBD);
		setTextColor(0xFF000000);
	}

	public void loadAd() {
		loadedAds++;
		setText("Ad");
	}

	public int getLoadedAds() {
		return loadedAds;
	}
}
