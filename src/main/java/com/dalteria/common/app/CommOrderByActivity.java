/*
 * Lets the user pick a reading-status filter, a sort field and a descending flag, then saves them
 * to preferences and returns them to the caller. The caller passes three preference key names and
 * three current values as Intent extras. onCreate reads them and wires the radio buttons, and
 * initialize preselects the controls from the current values. okButtonClick turns the checked
 * controls back into strings, writes each one under its passed-in key to both preferences and the
 * launch Intent, and finishes with that Intent as the result.
 */
package com.dalteria.common.app;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.myblechat.R;
import com.dalteria.myblechat.utils.PreferencesUtils;

public class CommOrderByActivity extends AppCompatActivity {
	/**
	 * Extra names for the preference keys under which okButtonClick saves its results; the *_PREF
	 * extras below carry the current values that initialize uses to preselect controls.
	 */
	public static final String ORDER_KEY = "order_key";
	public static final String ORDERBY_KEY = "orderby_key";
	public static final String FILTER_KEY = "filter_key";
	public static final String ORDER_PREF = "order_pref";
	public static final String ORDERBY_PREF = "orderby_pref";
	public static final String FILTER_PREF = "filter_pref";

	private String orderKey;
	private String orderbyKey;
	private String filterKey;
	private String orderPref;
	private String orderbyPref;
	private String filterPref;
	protected RadioButton ck_filter_all;
	private RadioButton ck_filter_unread;
	private RadioButton ck_filter_reading;
	private RadioButton ck_filter_readed;
	private RadioButton ck_orderby_title;
	private RadioButton ck_orderby_src;
	private RadioButton ck_orderby_updatedate;
	private RadioButton ck_orderby_createdate;
	private RadioButton ck_orderby_size;
	private RadioButton ck_orderby_author;
	private CheckBox cb_orderby;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.view_method);
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		setContentView(R.layout.activity_orderby);

		// A missing extra leaves its field null; for the three *_PREF values, initialize then
		// falls back to ASC, the updated-date sort and the all filter.
		orderKey = getIntent().getStringExtra(ORDER_KEY);
		orderbyKey = getIntent().getStringExtra(ORDERBY_KEY);
		filterKey = getIntent().getStringExtra(FILTER_KEY);
		orderPref = getIntent().getStringExtra(ORDER_PREF);
		orderbyPref = getIntent().getStringExtra(ORDERBY_PREF);
		filterPref = getIntent().getStringExtra(FILTER_PREF);
		ck_filter_all = findViewById(R.id.ck_filter_all);
		ck_filter_unread = findViewById(R.id.ck_filter_unread);
		ck_filter_reading = findViewById(R.id.ck_filter_reading);
		ck_filter_readed = findViewById(R.id.ck_filter_readed);

		// Shared by the four filter buttons: it clears every one of them, then re-applies the
		// changed button's own new state.
		CompoundButton.OnCheckedChangeListener ri_listenr = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ck_filter_all.setChecked(false);
				ck_filter_unread.setChecked(false);
				ck_filter_reading.setChecked(false);
				ck_filter_readed.setChecked(false);
				buttonView.setChecked(isChecked);
			}
		};

		ck_filter_all.setOnCheckedChangeListener(ri_listenr);
		ck_filter_unread.setOnCheckedChangeListener(ri_listenr);
		ck_filter_reading.setOnCheckedChangeListener(ri_listenr);
		ck_filter_readed.setOnCheckedChangeListener(ri_listenr);

		ck_orderby_title = findViewById(R.id.ck_orderby_title);
		ck_orderby_src = findViewById(R.id.ck_orderby_src);
		ck_orderby_updatedate = findViewById(R.id.ck_orderby_updatedate);
		ck_orderby_createdate = findViewById(R.id.ck_orderby_createdate);
		ck_orderby_size = findViewById(R.id.ck_orderby_size);
		ck_orderby_author = findViewById(R.id.ck_orderby_author);

		// Uses the same clearing pattern for the six sort-field buttons.
		CompoundButton.OnCheckedChangeListener rb_listenr = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ck_orderby_title.setChecked(false);
				ck_orderby_src.setChecked(false);
				ck_orderby_updatedate.setChecked(false);
				ck_orderby_createdate.setChecked(false);
				ck_orderby_size.setChecked(false);
				ck_orderby_author.setChecked(false);
				buttonView.setChecked(isChecked);
			}
		};
		ck_orderby_title.setOnCheckedChangeListener(rb_listenr);
		ck_orderby_src.setOnCheckedChangeListener(rb_listenr);
		ck_orderby_updatedate.setOnCheckedChangeListener(rb_listenr);
		ck_orderby_createdate.setOnCheckedChangeListener(rb_listenr);
		ck_orderby_size.setOnCheckedChangeListener(rb_listenr);
		ck_orderby_author.setOnCheckedChangeListener(rb_listenr);

		cb_orderby = findViewById(R.id.cb_orderby);

		initialize();
	}

	protected void initialize() {
		// Only the exact string "0" means descending; for example "1", "DESC" or null all give ASC
		// and leave the checkbox unchecked.
		String order = "0".equals(orderPref) ? "DESC" : "ASC";
		String orderby = orderbyPref;
		// Both strings are matched case-insensitively below, so "Reading" selects the reading
		// button; null or unrecognised values fall to the last else branch, giving all and updated
		// date.
		String filter = filterPref;

		cb_orderby.setChecked("DESC".equalsIgnoreCase(order));
		// Updated date is checked first as a baseline; the orderby branch below then checks the
		// final choice.
		ck_orderby_updatedate.setChecked(true);

		// 过滤 书籍状态
		if ("all".equalsIgnoreCase(filter)) {
			ck_filter_all.setChecked(true);
		} else if ("reading".equalsIgnoreCase(filter)) {
			ck_filter_reading.setChecked(true);
		} else if ("unread".equalsIgnoreCase(filter)) {
			ck_filter_unread.setChecked(true);
		} else if ("readed".equalsIgnoreCase(filter)) {
			ck_filter_readed.setChecked(true);
		} else {
			ck_filter_all.setChecked(true);
		}

		// 显示排序
		if ("title".equalsIgnoreCase(orderby)) {
			ck_orderby_title.setChecked(true);
		} else if ("url".equalsIgnoreCase(orderby)) {
			ck_orderby_src.setChecked(true);
		} else if ("date".equalsIgnoreCase(orderby)) {
			ck_orderby_updatedate.setChecked(true);
		} else if ("create".equalsIgnoreCase(orderby)) {
			ck_orderby_createdate.setChecked(true);
		} else if ("size".equalsIgnoreCase(orderby)) {
			ck_orderby_size.setChecked(true);
		} else if ("author".equalsIgnoreCase(orderby)) {
			ck_orderby_author.setChecked(true);
		} else {
			ck_orderby_updatedate.setChecked(true);
		}
	}

	/**
	 * Returns the unchanged launch Intent with RESULT_CANCELED; nothing is written to preferences.
	 */
	public void cancelButtonClick(View v) {
		MyAppHelper.cancelFinish(this, this.getIntent());
	}

	/**
	 * In each group the first checked button in the chain wins; if none is checked, the filter
	 * becomes all and the sort field becomes title.
	 */
	public void okButtonClick(View v) {
		String orderby = "title";
		String filter = "all";

		// 过滤 书籍状态
		filter = ck_filter_all.isChecked() ? "all"
				: (ck_filter_reading.isChecked() ? "reading"
						: (ck_filter_unread.isChecked() ? "unread"
								: (ck_filter_readed.isChecked() ? "readed" : "all")));
		// The caller-chosen key name serves both as the preference key and as the result extra
		// name.
		PreferencesUtils.putString(getApplicationContext(), filterKey, filter);
		this.getIntent().putExtra(this.filterKey, filter);

		// 显示排序
		orderby = ck_orderby_title.isChecked() ? "title"
				: (ck_orderby_src.isChecked() ? "url"
						: (ck_orderby_updatedate.isChecked() ? "date"
								: (ck_orderby_size.isChecked() ? "size"
										: (ck_orderby_createdate.isChecked() ? "create"
												: (ck_orderby_author.isChecked() ? "author" : "title")))));
		// The sort values are the same strings that initialize accepts: title, url, date, create,
		// size, author.
		PreferencesUtils.putString(getApplicationContext(), orderbyKey, orderby);
		this.getIntent().putExtra(this.orderbyKey, orderby);
		// The descending flag is stored as a boolean preference and returned as the string "true"
		// or "false", whereas the incoming ORDER_PREF is tested against "0".
		PreferencesUtils.putBoolean(getApplicationContext(), orderKey, cb_orderby.isChecked());
		this.getIntent().putExtra(this.orderKey, String.valueOf(cb_orderby.isChecked()));
		// The result is the launch Intent itself, so the caller also gets back every extra it
		// sent, plus RET_CODE 0.
		MyAppHelper.okFinish(this, this.getIntent(), 0);
	}
}
