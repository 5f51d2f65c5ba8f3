/*
 * Shows a fixed list of eight settings labels in a RecyclerView and passes each row tap to one
 * method of an OnItemClickHandler. Each constant is used twice: as the index a label is inserted
 * at, and as the switch case that handles a tap at that position. The order of the settings.add
 * calls and the case labels must therefore stay in step. The click listener reads the holder's
 * position when the tap happens, not when the row is bound.
 */
package com.ixrovo.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingViewHolder> {

    /**
     * Each value must be the next free index when its label is added, because List.add(index,
     * element) throws IndexOutOfBoundsException when index exceeds the size; adding at 9 while the
     * size is 8 would fail.
     */
    private static final int USER_PROFILE = 0;
    private static final int PRIVACY_POLICY = 1;
    private static final int TERMS_AND_CONDITIONS = 2;
    private static final int PROBE_FIRMWARE = 3;
    private static final int LOGOUT = 4;
    private static final int SAVED_SAMPLE_NOTIFICATIONS = 5;
    private static final int UNITS_OF_MEASURE = 6;
    private static final int STANDARD_ACTUAL_SETUP = 7;

    private final Context context;
    private OnItemClickHandler onItemClickHandler;
    private List<String> settings;

    public SettingsAdapter(Context context, OnItemClickHandler onItemClickHandler) {
        this.context = context;
        this.onItemClickHandler = onItemClickHandler;
        settings = new ArrayList<>();
        // The indices rise 0 through 7 in call order, so each add effectively appends and the list
        // position of every label matches its constant.
        settings.add(USER_PROFILE, context.getString(R.string.user_profile));
        settings.add(PRIVACY_POLICY, context.getString(R.string.privacy_policy));
        settings.add(TERMS_AND_CONDITIONS, context.getString(R.string.terms_and_conditions));
        settings.add(PROBE_FIRMWARE, context.getString(R.string.probe_firmware));
        settings.add(LOGOUT, context.getString(R.string.logout));
        settings.add(SAVED_SAMPLE_NOTIFICATIONS, context.getString(R.string.saved_sample_notifications));
        settings.add(UNITS_OF_MEASURE, context.getString(R.string.units_of_measure));
        settings.add(STANDARD_ACTUAL_SETUP, context.getString(R.string.standard_actual_setup));
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach false lets the inflater use the RecyclerView's layout
        // params while leaving it to RecyclerView to attach the view.
        View view = LayoutInflater.from(context).inflate(R.layout.settings_item, parent, false);
        return new SettingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SettingViewHolder holder, int position) {
        holder.title.setText(settings.get(position));
        // A new listener is set on every bind and replaces the one left on a recycled holder.
        holder.grpSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RecyclerView returns NO_POSITION (-1) while the holder's position is pending;
                // that matches no case, so such a tap does nothing.
                switch (holder.getAdapterPosition()) {
                    case USER_PROFILE:
                        onItemClickHandler.startUserProfileActivity();
                        break;
                    case PRIVACY_POLICY:
                        onItemClickHandler.startPrivacyPolicyActivity();
                        break;
                    case TERMS_AND_CONDITIONS:
                        onItemClickHandler.startTermsAndConditionsActivity();
                        break;
                    case PROBE_FIRMWARE:
                        onItemClickHandler.showProbeFirmware();
                        break;
                    case LOGOUT:
                        onItemClickHandler.logout();
                        break;
                    case SAVED_SAMPLE_NOTIFICATIONS:
                        onItemClickHandler.showSampleNotifications();
                        break;
                    case UNITS_OF_MEASURE:
                        onItemClickHandler.startUoMActivity();
                        break;
                    case STANDARD_ACTUAL_SETUP:
                        onItemClickHandler.startStandardSetupActivity();
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return settings.size();
    }

    /**
     * Row holder whose two annotated fields are filled when ButterKnife.bind runs in the
     * constructor.
     */
    public static class SettingViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.txt_settings_item) TextView title;
        @Bind(R.id.grp_setting) ViewGroup grpSetting;

        public SettingViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Has one method for each settings row; the adapter calls the method that matches the tapped
     * position.
     */
    public interface OnItemClickHandler {

        void startUserProfileActivity();

        void startPrivacyPolicyActivity();

        void startTermsAndConditionsActivity();

        void showProbeFirmware();

        void logout();

        void showSampleNotifications();

        void startUoMActivity();

        void startStandardSetupActivity();
    }
}
