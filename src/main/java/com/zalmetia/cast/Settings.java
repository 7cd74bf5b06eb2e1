/*
 * Shows the browser's stored preferences in a settings screen and writes them back whenever the
 * screen pauses, so leaving by the up arrow, by back or by switching apps all save. onCreate must
 * find every view before it fills them from AppUtils, and onPause reads the same views back. The
 * spinner values go out and come back as the displayed entry text, so a stored value only selects
 * something when it equals an entry of its string array.
 */
package com.zalmetia.cast;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalmetia.cast.utils.AppUtils;

import java.util.Arrays;

/**
 * Edits the preferences the browser reads through AppUtils. The screen opens with the stored
 * values and saves them when it is left.
 */
public class Settings extends AppCompatActivity {
	/**
	 * Filled from preferences in onCreate and read back in onPause, so they must be found before
	 * the first pause.
	 */
	Spinner searchEngineSpinner, whenStartsSpinner;
	EditText homepageInput;
	CheckBox useSuggestBox, useAdblockBox;

	/**
	 * The title is white, and the home button is turned on so onOptionsItemSelected receives the
	 * up arrow as android.R.id.home.
	 */
	void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.settings);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		setupToolbar();
		searchEngineSpinner = (Spinner) findViewById(R.id.search_engine);
		whenStartsSpinner = (Spinner) findViewById(R.id.when_starts);
		homepageInput = (EditText) findViewById(R.id.homepage);
		useSuggestBox = (CheckBox) findViewById(R.id.use_suggest);
		useAdblockBox = (CheckBox) findViewById(R.id.use_adblock);
		// A stored name that is no longer in the array leaves the first entry selected.
		searchEngineSpinner.setSelection(Math.max(0, Arrays.asList(getResources().getStringArray(R.array.arr_search_engine))
				.indexOf(AppUtils.getStringPref(this, AppUtils.searchEngineKey))));
		// Same lookup as the search engine: an unknown stored choice gives indexOf -1, which
		// Math.max turns into entry 0.
		whenStartsSpinner.setSelection(Math.max(0, Arrays.asList(getResources().getStringArray(R.array.arr_when_starts))
				.indexOf(AppUtils.getStringPref(this, AppUtils.whenStartsKey))));
		homepageInput.setText(AppUtils.getStringPref(this, AppUtils.homepageKey));
		// Both boxes start checked when the key was never stored, because the default passed here
		// is true.
		useSuggestBox.setChecked(AppUtils.getBooleanPref(this, AppUtils.useSuggestKey, true));
		useAdblockBox.setChecked(AppUtils.getBooleanPref(this, AppUtils.useAdblockKey, true));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The selected entry's text is what gets stored, and it is the same text onCreate later
		// finds by indexOf in the array.
		AppUtils.setStringPref(this, AppUtils.searchEngineKey, searchEngineSpinner.getSelectedItem().toString());
		AppUtils.setStringPref(this, AppUtils.whenStartsKey, whenStartsSpinner.getSelectedItem().toString());
		// The homepage is trimmed, so surrounding spaces typed by the user are never stored.
		AppUtils.setStringPref(this, AppUtils.homepageKey, homepageInput.getText().toString().trim());
		AppUtils.setBooleanPref(this, AppUtils.useSuggestKey, useSuggestBox.isChecked());
		AppUtils.setBooleanPref(this, AppUtils.useAdblockKey, useAdblockBox.isChecked());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like back; the later pause saves the values, and the item is still
		// passed to the superclass, whose result is returned.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
