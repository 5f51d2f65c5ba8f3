/*
 * Connects the fields of an LcdSleepTimeFragment to views in its inflated layout by resource id,
 * after the base binder has bound its own fields. unbind clears those same fields so the fragment
 * stops holding the views. A required view that cannot be found makes the finder fail with the
 * quoted field description.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class LcdSleepTimeFragment$$ViewBinder<T extends LcdSleepTimeFragment> extends BaseFragment$$ViewBinder<T> {
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		super.bind(finder, target, source);

		View view;
		view = finder.findRequiredView(source, R.id.switch_lcd_sleep, "field 'switchLcdSleep'");
		target.switchLcdSleep = finder.castView(view, R.id.switch_lcd_sleep, "field 'switchLcdSleep'");
		view = finder.findRequiredView(source, R.id.grp_time, "field 'grpTime'");
		target.grpTime = finder.castView(view, R.id.grp_time, "field 'grpTime'");
		view = finder.findRequiredView(source, R.id.txt_sleep_time_label, "field 'txtSleepTimeLabel'");
		target.txtSleepTimeLabel = finder.castView(view, R.id.txt_sleep_time_label, "field 'txtSleepTimeLabel'");
		view = finder.findRequiredView(source, R.id.txt_sleep_time, "field 'txtSleepTime'");
		target.txtSleepTime = finder.castView(view, R.id.txt_sleep_time, "field 'txtSleepTime'");
		view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
		// The progress bar is declared as a plain View, so it is assigned directly without
		// castView.
		target.progressBar = view;
	}

	@Override public void unbind(T target) {
		// The base binder releases its fields first, then each field bound above is cleared.
		super.unbind(target);
		target.switchLcdSleep = null;
		target.grpTime = null;
		target.txtSleepTimeLabel = null;
		target.txtSleepTime = null;
		target.progressBar = null;
	}
}
