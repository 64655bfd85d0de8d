/*
 * Wires the title bar around the ruler: the back area closes the screen, and a text button and the
 * settings menu item each read the RulerView's current unit and set the other one. Only the menu
 * path rewrites the title to show the new unit; the button path leaves the title set in initView.
 */
package com.dalteria.ruler;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalteria.myblechat.MySwipeBackActivity;
import com.dalteria.myblechat.R;

/**
 * Screen hosting a RulerView with a button and a menu item that switch between inch and cm.
 */
public class RulerActivity extends MySwipeBackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ruler);

		initView();

	}

	private LinearLayout ll_top_back;
	private TextView tv_top_title;
	private TextView tv_top_sure;
	private TextView tv_drag_tip;

	/**
	 * Must run after setContentView, because findViewById searches the inflated layout and would
	 * return null before it.
	 */
	private void initView() {
		ll_top_back = (LinearLayout) findViewById(R.id.ll_top_back);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_sure = (TextView) findViewById(R.id.tv_top_sure);
		tv_top_title.setText(R.string.app_ruler_name);
		tv_top_sure.setText("切换单位");
		tv_drag_tip = (TextView) findViewById(R.id.tv_drag_tip);

		tv_top_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RulerView rulerView = (RulerView) findViewById(R.id.ruler_view);
				int unitType = rulerView.getUnitType();
				// Any unit other than inch, cm included, switches to inch.
				if (unitType == RulerView.UNIT_INCH) {
					rulerView.setUnitType(RulerView.UNIT_CM);
				} else {
					rulerView.setUnitType(RulerView.UNIT_INCH);
				}
			}
		});
		ll_top_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ruler, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			RulerView rulerView = (RulerView) findViewById(R.id.ruler_view);
			int unitType = rulerView.getUnitType();
			String strType;
			if (unitType == RulerView.UNIT_INCH) {
				rulerView.setUnitType(RulerView.UNIT_CM);
				strType = getResources().getString(R.string.ruler_unit_cm);
			} else {
				rulerView.setUnitType(RulerView.UNIT_INCH);
				strType = getResources().getString(R.string.ruler_unit_inch);
			}
			
			// For example, an app name of "Ruler" and a unit string of "cm" produce the title
			// "Ruler(cm)".
			tv_top_title.setText(String.format("%s(%s)", getResources().getString(R.string.app_ruler_name), strType));
			return true;
		}
		// Items other than the settings entry go to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
