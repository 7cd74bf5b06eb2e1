/*
 * Shows a help screen with a back-arrow toolbar and one banner ad. A Google ads banner loads into
 * the layout while a Facebook ads banner loads alongside it. If the Facebook banner loads, it is
 * added to the container and the Google view is hidden; if it fails, the Google view is shown.
 * setupToolbar must run before loadAds because it sets activity, which the Facebook banner is
 * built with.
 */
package com.zalmetia.cast;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Help extends AppCompatActivity {
	AdView googleAdView;
	com.facebook.ads.AdView facebookAdView;
	/**
	 * Set in setupToolbar and used by loadAds.
	 */
	private Activity activity;

	void setupToolbar() {
		activity = this;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.help);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	void loadAds() {
		AdRequest adRequest = new AdRequest.Builder().build();
		googleAdView = (AdView) findViewById(R.id.ad);
		googleAdView.loadAd(adRequest);
		final LinearLayout adContainer = (LinearLayout) findViewById(R.id.layoutAd);
		facebookAdView = new com.facebook.ads.AdView(activity, getString(R.string.banner_ad_fan), AdSize.BANNER_HEIGHT_50);
		facebookAdView.loadAd();
		// The listener decides which of the two banners stays visible, depending on whether the
		// Facebook banner loads or fails.
		facebookAdView.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				googleAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdLoaded(Ad ad) {
				adContainer.addView(facebookAdView);
				googleAdView.setVisibility(View.GONE);
			}

			@Override
			public void onAdClicked(Ad ad) {

			}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		});
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setupToolbar();
		loadAds();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Both ad views are destroyed before the activity itself.
		googleAdView.destroy();
		facebookAdView.destroy();
		super.onDestroy();
	}
}
