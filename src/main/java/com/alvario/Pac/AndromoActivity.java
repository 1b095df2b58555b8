/*
 * Gives every screen one lifecycle. onCreate has the subclass set its layout first, then either
 * makes the toolbar the action bar with Up shown when isParentReachable says so, or hides it.
 * onPostCreate reads theme colours and passes them to onToolbarSwatchReady. A tap on Up asks
 * ParentChecker for the parent class and brings that screen back to the top of the task.
 * Subclasses answer the abstract questions, which are asked again on every create.
 */
package com.alvario.Pac;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar and title, and the toolbar's Up
 * to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The class names of the screens that may be this screen's parent.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Sets the screen's layout; called by onCreate.
	 */
	protected abstract void setContentView();

	/**
	 * Called once the screen is created with the toolbar's colour (-1 when there is none) and the
	 * colour of text on it.
	 */
	protected void onToolbarSwatchReady(int colorPrimary, int swatchTextColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be in place before the lookup below, which finds R.id.toolbar in it; a
		// layout without one skips all toolbar setup.
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			if (isToolbarEnabled())
			{
				// Only an enabled toolbar becomes the action bar, so getSupportActionBar and
				// setToolbarTitle act on it from here on.
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
				toolbar.setVisibility(android.view.View.GONE);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// When the attribute gives no resource (0), the text colour handed on is -1; colorPrimary
		// is read only for an enabled toolbar.
		int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		int textColor = (resId != 0) ? ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId)) : -1;
		onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.getAttributeColor(this, R.attr.colorPrimary) : -1, textColor);
	}

	protected void setToolbarTitle(int titleResId)
	{
		// Sets the window title and, when the toolbar is the action bar, its shown title, so the
		// two agree.
		setTitle(titleResId);
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(titleResId);
	}

	/**
	 * Finishes creating the options menu that a screen inflated. The base adds no items of its own
	 * unless addBaseItems is true, and it has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Up is handled here only when a parent class loads; otherwise the default handling
			// below runs.
			Class<?> parent = ParentChecker.findParent(this);
			if (parent != null)
			{
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP returns to an existing parent instance in the task and
				// drops the screens above it, instead of stacking a new copy; finish() then
				// removes this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finds a screen's parent: the first class named in its getParentClassNamesArray() that is not
	 * the screen itself and that loads.
	 */
	public static class ParentChecker
	{
		static Class<?> findParent(AndromoActivity activity)
		{
			String[] names = activity.getParentClassNamesArray();
			if (names != null)
			{
				for (String name : names)
				{
					// Null names and the screen's own class are skipped, so a screen is never its
					// own parent; a name that does not load is passed over and the next one is
					// tried.
					if (name == null || name.equals(activity.getClass().getName()))
						continue;
					try
					{
						return Class.forName(name);
					}
					catch (ClassNotFoundException e)
					{
					}
				}
			}
			// Also reached when names is null or every entry was skipped.
			return null;
		}

		/**
		 * Whether the screen has a parent to go Up to; the theme name does not change the answer.
		 */
		public boolean isReachable(AndromoActivity activity, String theme)
		{
			return findParent(activity) != null;
		}
	}
}
