package com.zalrerel.Elissa;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It sets the screen's layout, its title and Up navigation on the
 * action bar, hands the screen the toolbar's colours once it is created, and then asks it to load
 * its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	// ========================================================================
	// Hooks of the screens
	// ========================================================================

	/**
	 * Sets the screen's layout. `onCreate` calls it first, so the screen finds its views right
	 * after `super.onCreate`.
	 */
	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Class names of the screens Up leads to. An empty list means no parent.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * toolbarColor is the action bar's colour, -1 for none. controlColor -1 leaves the controls'
	 * colour to the toolbar theme.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int controlColor);

	/**
	 * Called once after the screen is created, when its ads may be loaded.
	 */
	public void onDelayedAdLoad() {
	}

	// ========================================================================
	// Activity
	// ========================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The screen's `onCreate` has inflated its controls by now. They take the action bar's colour,
	 * and their own colour comes from the toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		if (isToolbarEnabled()) {
			getSupportActionBar().setTitle(resId);
		}
	}

	/**
	 * The screens end their `onCreateOptionsMenu(Menu)` here; the base adds no items, so the flag
	 * changes nothing, and the menu is shown.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return true;
	}

	/**
	 * Up closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ========================================================================
	// Nested classes
	// ========================================================================

	/**
	 * A screen's parent is reachable when its parent list names a screen.
	 */
	public static class ParentChecker {
		public boolean isReachable(Context context, String style) {
			return ((AndromoActivity) context).getParentClassNamesArray().length > 0;
		}
	}
}
