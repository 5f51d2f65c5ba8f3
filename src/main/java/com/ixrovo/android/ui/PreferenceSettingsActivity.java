package com.ixrovo.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import butterknife.OnClick;

import com.ixrovo.android.R;

/**
 * Preferences menu screen. Each row opens its own settings activity, and the Up arrow returns to
 * the caller.
 */
public class PreferenceSettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init(R.layout.activity_preference_settings);
        setActionBar();
    }

    private void setActionBar() {
        getSupportActionBar().setTitle(getString(R.string.preferences));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void initFields() {
        super.initFields();
    }


    @OnClick(R.id.txt_saved_notifications)
    public void onSavedNotificationsClicked() {
        startActivity(new Intent(this,SampleNotificationsActivity.class));
    }

    @OnClick(R.id.txt_units_of_measure)
    public void onUoMClicked() {
        startActivity(new Intent(this,UnitsOfMeasureActivity.class));
    }
    @OnClick(R.id.txt_standard_actual)
    public void onStandardActualClicked() {
        startActivity(new Intent(this,StandardActualActivity.class));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back. The result still comes from super, so this override does not
        // report the item as consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
