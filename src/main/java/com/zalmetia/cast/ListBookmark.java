/*
 * Lists saved shortcuts in a ListView through BookmarkAdapter and shows a banner ad below them.
 * setupToolbar must run first, because it sets activity and finds the list view, and both
 * loadBookmarks and loadAds use them. For the ad, a Google ads banner loads while a Facebook ads
 * banner loads alongside it: a loaded Facebook banner is added to the container and hides the
 * Google view, while a failed one leaves the Google view shown. onDestroy destroys both ad views.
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
import android.widget.ListView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.zalmetia.cast.bookmarks.BookmarkAdapter;
import com.zalmetia.cast.model.Shortcut;
import com.zalmetia.cast.utils.ShortcutStore;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ListBookmark extends AppCompatActivity {
	AdView googleAdView;
	com.facebook.ads.AdView facebookAdView;
	/**
	 * Starts empty and is replaced by the list that loadBookmarks reads.
	 */
	ArrayList<Shortcut> bookmarks = new ArrayList<>();
	private ListView bookmarkList;
	private Activity activity;

	void setupToolbar() {
		activity = this;
		bookmarkList = (ListView) findViewById(R.id.lstBookmark);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.bookmarks);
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
		// If the Facebook banner fails, the Google view is made visible; if it loads, the Facebook
		// banner replaces the Google view in the layout.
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

	/**
	 * Reads the stored shortcuts and binds a new adapter over them. It runs only from onCreate, so
	 * shortcuts saved while this screen is open appear only after the activity is recreated.
	 */
	void loadBookmarks() {
		bookmarks = ShortcutStore.loadShortcuts(activity);
		BookmarkAdapter adapter = new BookmarkAdapter(activity, bookmarks);
		bookmarkList.setAdapter(adapter);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_bookmark);
		setupToolbar();
		loadBookmarks();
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
