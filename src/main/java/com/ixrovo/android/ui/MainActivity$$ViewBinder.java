package com.ixrovo.android.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

/**
 * Binds viewPager and tabLayout after the base bindings. Both views are required, so a layout
 * missing either id fails when binding.
 */
public class MainActivity$$ViewBinder<T extends com.ixrovo.android.ui.MainActivity> extends com.ixrovo.android.ui.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.view_pager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.view_pager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.tab_layout, "field 'tabLayout'");
    target.tabLayout = finder.castView(view, R.id.tab_layout, "field 'tabLayout'");
  }

  /**
   * Clears both view references so the activity holds no views after unbinding.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.viewPager = null;
    target.tabLayout = null;
  }
}
