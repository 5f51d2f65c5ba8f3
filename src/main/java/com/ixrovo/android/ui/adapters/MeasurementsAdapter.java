/*
 * Feeds a RecyclerView with one card per probe. Each card shows the primary reading either as text
 * or as a target dial, secondary readings chosen by the probe's display settings, battery, SD card
 * and duct details, and a compact collapsed form. The adapter owns the probe list and a map of
 * display settings keyed by serial number. onBindViewHolder hands the probe at a position to
 * MeasurementHolder.setCardData and then to handleCollapseState, which animates the card height
 * toward the collapse state that ProbeHolder stores per serial. Settings and target clicks go out
 * through OnCardClickedListener, and missing settings are loaded from the database before a full
 * rebind.
 */
package com.ixrovo.android.ui.adapters;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.Constants;
import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.cmn.TargetConfiguration;
import com.ixrovo.android.data.databaseAdapters.DisplayAndLogSettingDatabaseAdapter;
import com.ixrovo.android.models.DisplayAndLogSetting;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.ui.views.GaugeChartView;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.DimensionUnitsUtils;
import com.ixrovo.android.utils.DisplayAndLoggingSettingUtils;
import com.ixrovo.android.utils.FloatUtils;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.UnitConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasurementsAdapter extends RecyclerView.Adapter<MeasurementsAdapter.MeasurementHolder> {


    /**
     * Duration in milliseconds of a user-triggered collapse or expand. animateCard also compares
     * against this exact value to decide whether the expand icon rotates with animation.
     */
    public static final int COLLAPSE_ANIMATION_LENGTH = 500;
    /**
     * Duration in milliseconds used when an expanded card only re-fits its height, for example
     * after secondary rows appear or disappear.
     */
    public static final int EXPAND_SECONDARY_MEASUREMENTS_LENGTH = 100;
    public static final int ROTATE_EXPAND_BTN_ANIMATION_LENGTH = 200;

    /**
     * Card view holder
     */
    class MeasurementHolder extends RecyclerView.ViewHolder {

        /**
         * All views below are filled by the matching ViewBinder when the constructor calls
         * ButterKnife.bind, so none of them is null once the holder is built.
         */
        @Bind(R.id.grp_card_expanded)
        ViewGroup grpExpandedCard;
        @Bind(R.id.grp_collapsed_card)
        ViewGroup grpCollapsedCard;
        @Bind(R.id.card_view)
        CardView cardView;
        @Bind(R.id.txt_device_name)
        TextView txtDeviceName;
        @Bind(R.id.txt_device_serial)
        TextView txtDeviceSerial;
        @Bind(R.id.view_gauge_chart)
        GaugeChartView viewDial;
        @Bind(R.id.txt_primary_measure)
        TextView txtPrimaryMeasure;
        @Bind(R.id.txt_primary_measure_unit)
        TextView txtPrimaryUnit;
        @Bind(R.id.txt_correction_offset)
        TextView txtCorrectionOffset;
        @Bind(R.id.txt_correction_offset_collapsed)
        TextView txtCorrectionOffsetCollapsed;
        @Bind(R.id.img_sd_card)
        ImageView imgSdCard;
        @Bind(R.id.img_battery)
        ImageView imgBattery;
        @Bind(R.id.img_primary)
        ImageView imgPrimary;
        @Bind(R.id.img_settings)
        ImageView imgSettings;
        @Bind(R.id.grp_top_bar)
        View grpTopBar;
        @Bind(R.id.img_target)
        View imgTarget;
        @Bind(R.id.txt_target)
        TextView txtTarget;
        @Bind(R.id.txt_duct)
        TextView txtDuct;
        @Bind(R.id.img_duct)
        ImageView imgDuct;
        @Bind(R.id.txt_primary_measure_collapsed)
        TextView txtPrimaryMeasureCollapsed;
        @Bind(R.id.txt_primary_measure_unit_collapsed)
        TextView txtPrimaryUnitCollapsed;
        @Bind(R.id.img_primary_collapsed)
        ImageView imgPrimaryCollapsed;
        @Bind(R.id.img_battery_collapsed)
        ImageView imgBatteryCollapsed;
        @Bind(R.id.grp_secondary_measurements)
        ViewGroup grpSecondaryMeasurements;
        @Bind(R.id.img_expand)
        ImageView imgExpand;
        /**
         * A map for all available secondary measurements for this card
         */
        Map<Integer, View> secondaryMeasuresMap;
        /**
         * Keeps the card's height animator so that a new animateCard call can cancel one still
         * running. Without this, two animators would fight over the card's layout height.
         */
        private ValueAnimator animator;

        /**
         * Current position in the list
         */
        int position;
        /**
         * Cached pixel height of the collapsed card, read once in the constructor and used as the
         * collapse target in animateCard.
         */
        final private int collapsedCardHeight;

        /**
         * Whether this card is in collapsed state
         */
        boolean isViewCollapsed;

        /**
         * The holder is created only through onCreateViewHolder, and it reads resources from the
         * adapter's context. isViewCollapsed is set to false before setListeners runs, so a new
         * holder starts with the expanded-state click wiring: only the expand button toggles.
         */
        MeasurementHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            collapsedCardHeight = context.getResources().getDimensionPixelSize(R.dimen.collapsed_card_height);
            secondaryMeasuresMap = new HashMap<>();
            // The click handlers and populateCorrectionOrOffsetInView index probes with this
            // value. It must therefore be set by onBindViewHolder or setCardData before any click
            // or secondary row update.
            position = -1; //Instantiate with invalid value

            // Outline providers exist only from Lollipop on, so older devices keep the default
            // outline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int targetShadow = context.getResources()
                                .getDimensionPixelSize(R.dimen.target_shadow_size);
                        // The oval is inset by the shadow size on every side. For example, a 100
                        // by 100 pixel view with a 4 pixel inset gets an oval from 4 to 96 on both
                        // axes, so the outline stays inside the drawn shadow.
                        outline.setOval(targetShadow,
                                targetShadow,
                                view.getWidth() - targetShadow,
                                view.getHeight() - targetShadow);
                    }
                };
                imgTarget.setOutlineProvider(viewOutlineProvider);
            }

            isViewCollapsed = false;
            setListeners();
        }

        /**
         * Hides the specified secondary measurement
         *
         * @param measurementCode the dataType code of the measurement
         */
        public void hideSecondaryMeasurementView(int measurementCode) {
            // Expects a row for this code to exist already. setCardData checks the map with
            // containsKey before calling this.
            secondaryMeasuresMap.get(measurementCode).setVisibility(View.GONE);
        }

        /**
         * Adds or updates a secondary measurement view
         *
         * @param value       the value of the secondary measurement
         * @param measureUnit the {@link ProbeMeasurementUnit} of this SecondaryMeasurement
         */
        public void showSecondaryMeasure(String value, ProbeMeasurementUnit measureUnit) {
            //create the viewholder if necessary
            if (!secondaryMeasuresMap.containsKey((int)measureUnit.getMeasurementCode())) {
                addSecondaryMeasure(measureUnit.getMeasurementCode());
            }
            View root = secondaryMeasuresMap.get((int)measureUnit.getMeasurementCode());
            if (root != null) {
                root.setVisibility(View.VISIBLE);

                // Each row stores its SecondaryMeasureViewHolder as its tag when created in
                // addSecondaryMeasure, so no view lookup is needed here.
                SecondaryMeasureViewHolder viewHolder = (SecondaryMeasureViewHolder) root.getTag();
                viewHolder.txtValue.setText(value);
                viewHolder.txtUnit.setText(MeasurementUtils.getMeasurementUnitFromCode(measureUnit.getUnitCode(), context));
                viewHolder.imgIcon.setImageResource(MeasurementUtils.getMeasurementTypeImage(measureUnit.getMeasurementCode(), MeasurementUtils.IMAGE_GREY));

                // Reads the probe through position rather than a parameter, which is why
                // setCardData sets the position before showing any secondary rows.
                populateCorrectionOrOffsetInView(probes.get(position), measureUnit, viewHolder.txtSecondaryCorrection);

                //Show the divider of this child
                viewHolder.divider.setVisibility(View.VISIBLE);
                //And hide the divider of the last visible child
                hideLastDivider();
            }
        }

        /**
         * Find the last visible child:
         * - Hide its divider
         * - Show the other dividers
         */
        private void hideLastDivider() {
            // Walks the rows from the bottom. The lowest visible row loses its divider and every
            // other row gets one back. For example, with rows A visible, B gone and C visible, C's
            // divider is hidden while A and B show theirs; B's divider is not seen because B
            // itself is gone.
            int children = grpSecondaryMeasurements.getChildCount();
            // find the divider from the bottom that is visible
            boolean firstVisibleFound = false;

            for (int i = children - 1; i >= 0; i--) {
                View root = grpSecondaryMeasurements.getChildAt(i);
                if (root.getVisibility() == View.VISIBLE) { //adjust divider for this one
                    if (!firstVisibleFound) {
                        root.findViewById(R.id.divider).setVisibility(View.GONE);
                        firstVisibleFound = true;
                    } else //not the last visible child
                    {
                        root.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    }
                }
                else //handle the case when the child is not visible
                {
                    root.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Adds a secondary measure view
         *
         * @param measurementCode The measurement code
         */
        private void addSecondaryMeasure(int measurementCode) {

            // Inflated with attachToRoot false and then added with addView, so the row goes to the
            // end of the secondary group. Row order therefore follows the order in which codes
            // were first shown.
            View root = LayoutInflater.from(grpSecondaryMeasurements.getContext()).inflate(R.layout.include_secondary_measurement, grpSecondaryMeasurements, false);
            SecondaryMeasureViewHolder viewHolder = new SecondaryMeasureViewHolder(root);
            root.setTag(viewHolder);
            grpSecondaryMeasurements.addView(root);
            secondaryMeasuresMap.put(measurementCode, root);

        }

        /**
         * Updates all secondary measurement holder views
         */
        private void updateSecondaryMeasurementHolders() {
            for (Integer measureCode : secondaryMeasuresMap.keySet()) {
                View root = LayoutInflater.from(grpSecondaryMeasurements.getContext()).inflate(R.layout.include_secondary_measurement, grpSecondaryMeasurements, false);
                SecondaryMeasureViewHolder viewHolder = new SecondaryMeasureViewHolder(root);
                root.setTag(viewHolder);
                grpSecondaryMeasurements.addView(root);
                secondaryMeasuresMap.put(measureCode, root);
            }
        }

        /**
         * Shows primary measurement views
         */
        public void showPrimaryMeasurement() {
            // The correction text is not shown here. populateCorrectionOrOffsetInView decides its
            // visibility on its own.
            txtPrimaryMeasure.setVisibility(View.VISIBLE);
            imgPrimary.setVisibility(View.VISIBLE);
            txtPrimaryUnit.setVisibility(View.VISIBLE);
        }

        /**
         * Hides primary measurement views. These views set visibility to INVISIBLE so that they keep their space.
         */
        public void hidePrimaryMeasurement() {
            // INVISIBLE rather than GONE keeps the space of these views, so the card layout does
            // not shift when the dial replaces them.
            txtPrimaryMeasure.setVisibility(View.INVISIBLE);
            imgPrimary.setVisibility(View.INVISIBLE);
            txtPrimaryUnit.setVisibility(View.INVISIBLE);

            txtCorrectionOffset.setVisibility(View.INVISIBLE);
        }

        /**
         * Sets listeners for views that can be clicked in the card
         */
        private void setListeners() {

            // Settings clicks are ignored in data logging mode, even though the button is also
            // hidden there by setCardData.
            imgSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!inDataLoggingMode) {
                        //notify settings click
                        callback.onSettingsClicked(probes.get(position));
                    }
                }
            });

            // Posted so that it runs after layout, when getHitRect returns the button's real
            // bounds. The hit area grows by 16 dp on each side; at a density of 2 that is 32
            // pixels. Each call to setListeners replaces the top bar's delegate with a new one.
            grpTopBar.post(new Runnable() {
                @Override
                public void run() {
//make sure the area of the view is big enough to be clickable.
                    Rect delegateArea = new Rect();
                    float density =
                            imgSettings.getResources().getDisplayMetrics().density;
                    imgSettings.getHitRect(delegateArea);
                    //give the view a bit of padding
                    delegateArea.left -= 16 * density;
                    delegateArea.right += 16 * density;
                    delegateArea.top -= 16 * density;
                    delegateArea.bottom += 16 * density;

                    TouchDelegate touchDelegate = new TouchDelegate(delegateArea,
                            imgSettings);

                    grpTopBar.setTouchDelegate(touchDelegate);
                }
            });

            imgTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //notify target click
                    callback.onTargetClicked(probes.get(position));
                }
            });

            //if in collapsed state, then any click inside the measurement card will toggle the collapse state
            if (isViewCollapsed) {
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Toggle card's expand/collapse state
                        boolean isCollapsed = ProbeHolder.isProbeCollapsedBySerial(probes.get(position).getSerialNumber());
                        ProbeHolder.setIsProbeCollapsedBySerial(probes.get(position).getSerialNumber(), !isCollapsed);
                        handleCollapseState(true);
                    }
                });
            } else { //if in expanded state, then only the expand button toggles it
                // Removing the card listener stops taps anywhere on the expanded card from
                // collapsing it.
                cardView.setOnClickListener(null);
                imgExpand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Toggle card's expand/collapse state
                        boolean isCollapsed = ProbeHolder.isProbeCollapsedBySerial(probes.get(position).getSerialNumber());
                        ProbeHolder.setIsProbeCollapsedBySerial(probes.get(position).getSerialNumber(), !isCollapsed);
                        handleCollapseState(true);
                    }
                });
            }


        }

        void setPosition(int position) {
            this.position = position;
        }

        /**
         * Hides the target dial
         */
        public void hideTargetDial() {
            viewDial.setVisibility(View.GONE);
            txtTarget.setVisibility(View.GONE);
        }

        /**
         * Shows the target dial
         */
        public void showTargetDial() {
            viewDial.setVisibility(View.VISIBLE);
            txtTarget.setVisibility(View.VISIBLE);
        }

        /**
         * Sets up the target dial and displays it
         */
        public void setupAndShowTargetDial(ProbeData probe, int position) {
            //hide peripherals
            hidePrimaryMeasurement();

            //load current target configuration
            TargetConfiguration tc = probe.getTargetConfiguration();
            // The target value and range are stored in canonical units and converted into the
            // primary measurement's unit before they reach the dial.
            double target = UnitConverter.convertFromCanonical(
                    tc.getTargetValue(), probe.getPrimaryMeasurementUnit().getUnitCode(), probe.getPrimaryMeasurementUnit().getMeasurementCode());
            double range = UnitConverter.convertFromCanonical(
                    tc.getTargetRange(), probe.getPrimaryMeasurementUnit().getUnitCode(), probe.getPrimaryMeasurementUnit().getMeasurementCode());

            //set target
            ProbeMeasurementUnit measureUnit = probe.getUnit(position);
            // The label joins the formatted target value and the unit name through the
            // target_label_and_value format string.
            String targetText = (String.format(context.getString(R.string.target_label_and_value), MeasurementUtils.getFormattedMeasurementString(target, measureUnit), MeasurementUtils.getMeasurementUnitFromCode(measureUnit.getUnitCode(), context)));
            txtTarget.setText(targetText);

            //set dial parameters
            viewDial.setRangeAbsolute((float) target, (float) range);

            double offset = probe.getCorrection(measureUnit.getMeasurementCode());
            String correction;
            // Offsets are converted from unit code 6 into the displayed unit and formatted like a
            // reading. Other values are shown as a plain number with two decimals.
            if (MeasurementUtils.canHaveOffset(measureUnit.getMeasurementCode())) {
                //convert the offset from unit 6 to the displayed unit
                offset = UnitConverter.convert(offset, (byte) 6, measureUnit.getUnitCode(), measureUnit.getMeasurementCode());
                correction = MeasurementUtils.getFormattedMeasurementString(offset, measureUnit);
            } else
                correction = FloatUtils.formatNumberWithLocale(offset, 2);

            viewDial.setMeasurementUnit(measureUnit);
            viewDial.setOffset(measureUnit, correction, probe.getModel());
            // The dial receives the same interval as DATA_UPDATE_INTERVAL_MS, the adapter's update
            // interval.
            viewDial.setUpdateInterval(DATA_UPDATE_INTERVAL_MS);
            viewDial.setMeasurementValueAnimated(probe.getMeasurementByPosition(position));


            showTargetDial();
        }

        /**
         * type is used only to choose the large icon. The text and unit come from the measurement
         * at position.
         */
        public void setupAndShowPrimaryMeasurement(ProbeData probe, int type, int position) {
            //hide peripherals
            hideTargetDial();

            txtPrimaryMeasure.setText(probe.getRoundedMeasurementByPositionString(position));
            txtPrimaryUnit.setText(MeasurementUtils.getMeasurementUnitFromCode(probe.getUnit(position).getUnitCode(), context));

            imgPrimary.setImageResource(MeasurementUtils.getMeasurementTypeImage(type, MeasurementUtils.IMAGE_BIG));
            ProbeMeasurementUnit primaryMeasureUnit = probe.getUnit(position);
            populateCorrectionOrOffsetInView(probe, primaryMeasureUnit, txtCorrectionOffset);

            showPrimaryMeasurement();
        }

        /**
         * Populates a TextView with the correction or offset values of the specified measurement unit
         * @param probe The probe
         * @param measureUnit  The measurement Unit
         * @param correctionOffsetView The text view
         */
        private void populateCorrectionOrOffsetInView(ProbeData probe, ProbeMeasurementUnit measureUnit, TextView correctionOffsetView) {
            // Both values come from getCorrection for the same code. The branches are tried in
            // order: correction, then offset, then the k-factor, otherwise the view becomes
            // INVISIBLE.
            double offset = probe.getCorrection(measureUnit.getMeasurementCode());
            double corr = probe.getCorrection(measureUnit.getMeasurementCode());
            // A correction is shown only when the code and model allow one and the value is not
            // 1.0.
            if (MeasurementUtils.canHaveCorrection(measureUnit.getMeasurementCode(), probe.getModel()) && corr != 1.0) {
                correctionOffsetView.setVisibility(View.VISIBLE);
                String correctionStr = FloatUtils.formatNumberWithLocale(corr, 2);
                correctionOffsetView.setText(context.getString(R.string.correction_holder, correctionStr));
            } else if (MeasurementUtils.canHaveOffset(measureUnit.getMeasurementCode()) && offset != 0.0) {
                correctionOffsetView.setVisibility(View.VISIBLE);

                if (measureUnit.getMeasurementCode() == 5) {
                    offset = UnitConverter.convert(offset, (byte) 6, measureUnit.getUnitCode(), measureUnit.getMeasurementCode());
                } else if (measureUnit.getMeasurementCode() == 2) {
                    offset = UnitConverter.convertTemperatureOffsetFromCanonical(offset, measureUnit.getUnitCode());
                }
                String offsetStr = MeasurementUtils.getFormattedMeasurementString(offset, measureUnit);
                correctionOffsetView.setText(context.getString(R.string.offset_holder, offsetStr));

            } else if (probe.getModel().equals("AP800") && measureUnit.getMeasurementCode() == 8) {
                correctionOffsetView.setVisibility(View.VISIBLE);
                //Constant precision: show 4 digits. So subtract number of whole digits from precision to keep (4 -# whole digits)
                int digitsAfterDecimalPoint = 4 - String.valueOf(corr).split("\\.")[0].length();
                String displayString = FloatUtils.formatNumberWithLocale(corr, digitsAfterDecimalPoint);
                correctionOffsetView.setText(context.getString(R.string.k_factor_holder, displayString));
            } else {
                correctionOffsetView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Hides all secondary measurement views
         */
        public void hideAllSecondary() {
            // Every row becomes GONE first, so a code that was dropped from the settings stays
            // hidden after setCardData re-shows the enabled ones.
            for (int i = 0, size = grpSecondaryMeasurements.getChildCount(); i < size; i++) {
                grpSecondaryMeasurements.getChildAt(i).setVisibility(View.GONE);
            }
        }

        /**
         * Sets up the card to display the probe's data
         *
         * @param position  The position in the list
         * @param probeData The data to be displayed in the card
         */
        public void setCardData(int position, ProbeData probeData) {
            // Nothing is written to the card unless the settings map has at least one entry or
            // FAKE_PROBES is set. Until then the card keeps whatever it showed before.
            if (Constants.FAKE_PROBES || displaySettings.size() != 0) {

                List<DisplayAndLogSetting> modelDisplaySettings = displaySettings.get(probeData.getSerialNumber());
                //if there are no settings, load or create them.
                if (modelDisplaySettings == null || modelDisplaySettings.size() == 0) {
                    modelDisplaySettings = new ArrayList<>();
                    refreshDisplayAndLoggingSettingsAsync(probeData);
                }
                setPosition(position);
                txtDeviceName.setText(probeData.getDeviceAlias());
                txtDeviceSerial.setText(probeData.getSerialNumber());

                if (probeData.hasSdCard()) {
                    imgSdCard.setVisibility(View.VISIBLE);
                    if (probeData.getSdCardCorrupted()) {
                        imgSdCard.setImageResource(R.drawable.sdcard_formatting);
                    } else if (probeData.hasDataOnSdCard()) {
                        imgSdCard.setImageResource(R.drawable.sdcard_full);
                    } else {
                        imgSdCard.setImageResource(R.drawable.sdcard_found);
                    }
                } else {
                    imgSdCard.setVisibility(View.GONE);
                }
                // A battery level of 0 hides both battery icons but keeps their space.
                if (probeData.getBatteryLevel() == 0) { //probe reported it has no batteries
                    imgBattery.setVisibility(View.INVISIBLE);
                    imgBatteryCollapsed.setVisibility(View.INVISIBLE);
                } else if (probeData.isCharging()) { //probe has charging batteries
                    imgBattery.setVisibility(View.VISIBLE);
                    imgBatteryCollapsed.setVisibility(View.VISIBLE);
                    imgBattery.setImageResource(R.drawable.probes_card_batt_charging);
                    imgBatteryCollapsed.setImageResource(R.drawable.probes_card_batt_charging);
                } else {//probe doesn't have charging batteries
                    imgBattery.setVisibility(View.VISIBLE);
                    imgBattery.setImageResource(MeasurementUtils.getBatteryImage(probeData));
                    imgBatteryCollapsed.setVisibility(View.VISIBLE);
                    imgBatteryCollapsed.setImageResource(MeasurementUtils.getBatteryImage(probeData));
                }

                hideAllSecondary();


                boolean isSettingForThisMeasurement = false;
                // For each measurement position k, the settings are searched for an entry with the
                // same measurement code and a display value of 2 or 3. The primary measurement
                // never gets a secondary row; if a row exists for its code, that row is hidden.
                for (int k = 0; k < probeData.getMeasurementsLength(); k++) {
                    for (DisplayAndLogSetting setting : modelDisplaySettings) {
                        if (probeData.getUnit(k).getMeasurementCode() == setting.getMeasurement() && (setting.getDisplayLogging() == 3 || setting.getDisplayLogging() == 2)) { //displayEnabled
                            isSettingForThisMeasurement = true;
                            break;
                        }
                    }

                    if (isSettingForThisMeasurement) {
                        //make all secondary measurements visible except the primary
                        if (k != probeData.getPrimaryMeasurementPosition()) {
                            showSecondaryMeasure(probeData.getRoundedMeasurementByPositionString(k), probeData.getUnit(k));
                        } else if (secondaryMeasuresMap.containsKey((int) probeData.getUnit(k).getMeasurementCode())) {
                            //the primary is not shown among the secondary measurements
                            secondaryMeasuresMap.get((int) probeData.getUnit(k).getMeasurementCode()).setVisibility(View.GONE);
                        }
                    } else {
                        //hide the secondary measurements that are not displayed, except the primary
                        if (k != probeData.getPrimaryMeasurementPosition()) {
                            if (secondaryMeasuresMap.containsKey((int)probeData.getUnit(k).getMeasurementCode()))
                                hideSecondaryMeasurementView(probeData.getUnit(k).getMeasurementCode());
                        }
                    }
                    // Reset for the next position, because the flag is only ever set to true
                    // inside the loop.
                    isSettingForThisMeasurement = false;
                }

                boolean isFlowOrFPMDisplayed = false;
                for (DisplayAndLogSetting setting : modelDisplaySettings) {
                    // && binds tighter than ||, so this reads as (code 8 and model not AP800 and
                    // value not 1) or (code 9 and value not 1). For example, a code 9 setting with
                    // value 2 turns on the duct display for any model.
                    if (setting.getMeasurement() == 8 && !probeData.getModel().equals("AP800") && setting.getDisplayLogging() != 1 || setting.getMeasurement() == 9 && setting.getDisplayLogging() != 1) {
                        isFlowOrFPMDisplayed = true;
                        break;
                    }
                }

                if (isFlowOrFPMDisplayed) {
                    txtDuct.setVisibility(View.VISIBLE);
                    imgDuct.setVisibility(View.VISIBLE);
                    setDuctSize(probeData);
                } else {
                    txtDuct.setVisibility(View.INVISIBLE);
                    imgDuct.setVisibility(View.INVISIBLE);
                }

                // The dial is shown only when a target is enabled and the card is not stored as
                // collapsed. A collapsed card falls back to the plain primary views.
                if (probeData.getTargetConfiguration().isTargetEnabled() && !ProbeHolder.isProbeCollapsedBySerial(probes.get(position).getSerialNumber())) {
                    setupAndShowTargetDial(probeData, probeData.getPrimaryMeasurementPosition());
                } else {
                    setupAndShowPrimaryMeasurement(probeData, probeData.getPrimaryMeasurementUnit().getMeasurementCode(), probeData.getPrimaryMeasurementPosition());
                }

                // set values for collapsed mode
                txtPrimaryMeasureCollapsed.setText(probeData.getRoundedMeasurementByPositionString(probeData.getPrimaryMeasurementPosition()));
                txtPrimaryUnitCollapsed.setText(MeasurementUtils.getMeasurementUnitFromCode(probeData.getUnit(probeData.getPrimaryMeasurementPosition()).getUnitCode(), context));
                imgPrimaryCollapsed.setImageResource(MeasurementUtils.getMeasurementTypeImage(probeData.getPrimaryMeasurementUnit().getMeasurementCode(), MeasurementUtils.IMAGE_BIG));
                populateCorrectionOrOffsetInView(probeData, probeData.getUnit(probeData.getPrimaryMeasurementPosition()), txtCorrectionOffsetCollapsed);

                //If in data logging mode we set these components to disabled so you can not interact with them
                if (inDataLoggingMode) {
                    grpTopBar.setEnabled(false);
                    imgSettings.setEnabled(false);
                    imgSettings.setVisibility(View.GONE);
                    imgTarget.setEnabled(false);
                    imgTarget.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Formats and sets the duct size of the probe data
         *
         * @param probeData The probe data
         */
        private void setDuctSize(ProbeData probeData) {
            // Unit code 15 on either measurement code 8 or 9 switches the duct text to inches with
            // two decimals. Otherwise sizes go through inchesToMms with no decimals.
            boolean useImperial = probeData.getUnitCodeByMeasurementCode((byte) 8) == 15
                    || probeData.getUnitCodeByMeasurementCode((byte) 9) == 15;
            // Duct shape 1 gives a width by height text, shape 0 gives a diameter, and any other
            // value gives an area.
            if (probeData.getDuctShape() == 1) {
                String width;
                if (useImperial)
                    width = FloatUtils.formatNumberWithLocale(probeData.getDuctWidthInches(), 2);
                else
                    width = FloatUtils.formatNumberWithLocale(DimensionUnitsUtils.inchesToMms(probeData.getDuctWidthInches()), 0);

                String height;
                if (useImperial)
                    height = FloatUtils.formatNumberWithLocale(probeData.getDuctHeightInches(), 2);
                else
                    height = FloatUtils.formatNumberWithLocale(DimensionUnitsUtils.inchesToMms(probeData.getDuctHeightInches()), 0);
                String unit;
                if (useImperial)
                    unit = context.getString(R.string.inch);
                else
                    unit = context.getString(R.string.mm);

                // With an inch unit, a width of 10 and a height of 8 gives "10.00 x 8.00" followed
                // by the inch string, in an English locale.
                txtDuct.setText(String.format("%s x %s %s", width, height, unit));
                imgDuct.setImageResource(R.drawable.probescard_duct_rectangular);

            } else if (probeData.getDuctShape() == 0) {
                String diameter;

                if (useImperial)
                    diameter = FloatUtils.formatNumberWithLocale(probeData.getDuctRadiusInches() * 2, 2);
                else
                    diameter = FloatUtils.formatNumberWithLocale(DimensionUnitsUtils.inchesToMms(probeData.getDuctRadiusInches() * 2), 0);
                String unit;
                if (useImperial)
                    unit = context.getString(R.string.inch);
                else
                    unit = context.getString(R.string.mm);

                txtDuct.setText(String.format("%s %s", diameter, unit));

                imgDuct.setImageResource(R.drawable.probescard_duct_circular);

            } else {
                // The area is stored in square inches and always converted to square feet first;
                // the metric text then converts square feet to square meters with five decimals.
                double areaFt2 = DimensionUnitsUtils.squareInchesToFeet(probeData.getDuctAreaSquareInches());
                String area;
                if (useImperial)
                    area = FloatUtils.formatNumberWithLocale(areaFt2, 2);
                else
                    area = FloatUtils.formatNumberWithLocale(DimensionUnitsUtils.squareFeetToMeters(areaFt2), 5);
                String measuringUnit;
                if (useImperial)
                    measuringUnit = context.getString(R.string.feet_squared);
                else
                    measuringUnit = context.getString(R.string.meters_squared);
                txtDuct.setText(String.format("%s %s", area, measuringUnit));

                imgDuct.setImageResource(R.drawable.probescard_duct_crosssect);
            }
        }

        /**
         * Handles the Collapse state (collapse or expand) for the measurement card
         */
        public void handleCollapseState(boolean addingAnimation) {
            // Compares the stored state for the probe's serial with what the view shows. A
            // mismatch animates to the stored state, over COLLAPSE_ANIMATION_LENGTH when
            // addingAnimation is true or at once when false, as onBindViewHolder asks. When both
            // agree on expanded, the height may still be re-fitted for the secondary rows.
            boolean probeCardState = ProbeHolder.isProbeCollapsedBySerial(probes.get(position).getSerialNumber());
            if (isViewCollapsed != probeCardState) { //If the view and data have different states:
                if (probeCardState) { //collapsed
                    if (addingAnimation) {
                        animateCard(false, COLLAPSE_ANIMATION_LENGTH);
                    } else {
                        animateCard(false, 0);
                    }
                    isViewCollapsed = true;
                } else { //expanded
                    if (addingAnimation) {
                        animateCard(true, COLLAPSE_ANIMATION_LENGTH);
                    } else {
                        animateCard(true, 0);
                    }
                    isViewCollapsed = false;
                }
            } else if (!isViewCollapsed) {

                int currentHeight = cardView.getHeight();

                if (shouldUpdateCardHeightForSecondaryViews(currentHeight)) {
                    animateCard(true, EXPAND_SECONDARY_MEASUREMENTS_LENGTH);
                }

            }
            // Re-wires the card and expand button clicks for the state just set.
            setListeners();
        }

        private boolean shouldUpdateCardHeightForSecondaryViews(int currentHeight) {

            if (hasSecondaryMeasurements()) {
                return currentHeight != context.getResources().getDimensionPixelSize(R.dimen.expanded_card_height_with_secondary_and_no_target) ||
                 currentHeight != context.getResources().getDimensionPixelSize(R.dimen.expanded_card_height_with_secondary_and_target);

            } else {

                return currentHeight != context.getResources().getDimensionPixelSize(R.dimen.expanded_card_height_no_target) ||
                 currentHeight != context.getResources().getDimensionPixelSize(R.dimen.expanded_card_height_with_target);

            }


        }

        /**
         * Animates the change in height of the user interface
         *
         * @param expand       whether the card is expanded or collapsed
         * @param animDuration the animation length
         */
        private void animateCard(final boolean expand, long animDuration) {
            // The expanded height depends on whether a target is enabled, plus one secondary block
            // when any row is visible. The collapsed height is the cached collapsedCardHeight.
            int targetedHeight;
            if (expand) {
                if (probes.get(position).getTargetConfiguration().isTargetEnabled()) {
                    targetedHeight = context.getResources().getDimensionPixelSize(R.dimen.expanded_card_height_with_target);
                } else {
                    targetedHeight = context.getResources().getDimensionPixelSize(R.dimen.expanded_card_height_no_target);
                }
                if (hasSecondaryMeasurements())
                    targetedHeight += context.getResources().getDimensionPixelSize(R.dimen.height_secondary);
            } else {
                targetedHeight = collapsedCardHeight;
            }

            // The expand icon rotates over ROTATE_EXPAND_BTN_ANIMATION_LENGTH only for a user
            // toggle, which uses exactly COLLAPSE_ANIMATION_LENGTH. Rebinds and height re-fits
            // snap it straight to its angle.
            if (animDuration == COLLAPSE_ANIMATION_LENGTH) {
                rotateImage(expand, ROTATE_EXPAND_BTN_ANIMATION_LENGTH);
            } else {
                rotateImage(expand, 0);
            }
            int startingHeight = cardView.getMeasuredHeight();

            if (animator != null) {
                if (animator.isRunning()) {
                    animator.cancel();
                }
            }

            // Animates the layout height in pixels from the current measured height. With a
            // duration of 0 the card goes straight to its final height.
            animator = ValueAnimator.ofInt(startingHeight, targetedHeight);
            final int finalTargetedHeight = targetedHeight;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int heightPx = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
                    layoutParams.height = heightPx;
                    cardView.setLayoutParams(layoutParams);
                    // On every frame the group being left is set to alpha 0 and disabled, and the
                    // other group fades in. Expanding uses current over target, so from 200 to 400
                    // pixels at 300 the alpha is 0.75. Collapsing uses target over current, so
                    // with a target of 200 at 400 the alpha is 0.5; both reach 1 at the end.
                    if (expand) { //reset
                        grpCollapsedCard.setAlpha(0);
                        enableCollapsedCardViews(false);
                    } else { //reset
                        grpExpandedCard.setAlpha(0);
                        enableExpandedCardViews(false);
                    }
                    if (expand) {
                        grpExpandedCard.setAlpha((float) heightPx / (float) finalTargetedHeight);
                        enableExpandedCardViews(true);
                    } else {
                        grpCollapsedCard.setAlpha((float) finalTargetedHeight / (float) heightPx);
                        enableCollapsedCardViews(true);
                    }
                }
            });

            animator.setDuration(animDuration);
            animator.start();

        }

        /**
         * Even if the views are not being seen, they are still clickable.
         * This routine controls if the collapsed area is clickable
         *
         * @param enabled whether the collapsed area is enabled
         */
        private void enableCollapsedCardViews(boolean enabled) {
            // A group at alpha 0 still receives touches, so the hidden group is disabled on each
            // animation frame.
            grpCollapsedCard.setEnabled(enabled);
        }

        /**
         * Even if the views are not being seen, they are still clickable.
         * This routine controls if the "main" area is clickable
         *
         * @param enabled whether the expanded area is enabled
         */
        private void enableExpandedCardViews(boolean enabled) {
            grpExpandedCard.setEnabled(enabled);
            imgSettings.setEnabled(enabled);
            imgTarget.setEnabled(enabled);
        }

        /**
         * Expanding turns the icon from 180 to 360 degrees and collapsing turns it from 0 to 180.
         * The icon therefore rests upside down while collapsed and upright while expanded.
         */
        private void rotateImage(boolean expand, long animDuration) {
            int startAngle, endAngle;
            if (expand) {
                startAngle = 180;
                endAngle = 360;
            } else {
                startAngle = 0;
                endAngle = 180;
            }

            ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(imgExpand, "rotation", startAngle, endAngle);
            rotationAnimator.setDuration(animDuration);
            rotationAnimator.start();
        }


        /**
         * Check whether the card has visible secondary measurements
         */
        private boolean hasSecondaryMeasurements() {
            // Only rows currently VISIBLE count, so the result depends on setCardData having set
            // row visibility before animateCard reads it.
            boolean hasSecMeasure = false;
            for (View v : secondaryMeasuresMap.values()) {
                if (v.getVisibility() == View.VISIBLE) {
                    hasSecMeasure = true;

                    break;
                }
            }
            return hasSecMeasure;
        }

        /**
         * Sets alpha to the alpha value of the "main" area of the card
         *
         * @param value the alpha value
         */
        public void setAlphaToViews(float value) {
            // Covers the text and icon views of both the expanded and collapsed groups.
            // onBindViewHolder uses 0.3 for disconnected cards in data logging mode and 1 for all
            // others.
            txtDeviceName.setAlpha(value);
            txtDeviceSerial.setAlpha(value);
            imgBattery.setAlpha(value);
            imgSdCard.setAlpha(value);
            imgPrimary.setAlpha(value);
            txtPrimaryMeasure.setAlpha(value);
            txtPrimaryUnit.setAlpha(value);
            txtCorrectionOffset.setAlpha(value);
            txtDuct.setAlpha(value);

            imgBatteryCollapsed.setAlpha(value);
            txtCorrectionOffsetCollapsed.setAlpha(value);
            txtPrimaryMeasureCollapsed.setAlpha(value);
            txtPrimaryUnitCollapsed.setAlpha(value);
            imgPrimaryCollapsed.setAlpha(value);
        }

    }


    /**
     * Holder for secondary measurements
     */
    static class SecondaryMeasureViewHolder {

        @Bind(R.id.txt_secondary_unit)
        public TextView txtUnit;
        @Bind(R.id.txt_secondary_value)
        public TextView txtValue;
        @Bind(R.id.img_secondary)
        public ImageView imgIcon;
        @Bind(R.id.divider)
        public View divider;
        @Bind(R.id.txt_secondary_correction)
        public TextView txtSecondaryCorrection;

        /**
         * root is one inflated include_secondary_measurement row, and the holder is stored as that
         * row's tag.
         */
        public SecondaryMeasureViewHolder(View root) {
            ButterKnife.bind(this, root);
        }
    }

    private static final String TAG = "MeasurementsAdapter";
    /**
     * The adapter's own list of probes. Adapter positions index into it, and getProbes hands out
     * this same list object.
     */
    private List<ProbeData> probes;
    /**
     * Used for resources and strings by the holders and for the database adapter in the background
     * settings load.
     */
    private Context context;
    //whether the adapter shows the probes in data logging mode
    private boolean inDataLoggingMode = false;
    /**
     * Receives settings and target clicks with the probe at the clicked card's position.
     */
    private OnCardClickedListener callback;

    private static final int DATA_UPDATE_INTERVAL_MS = 500;

    // the settings for each probe 
    private Map<String, List<DisplayAndLogSetting>> displaySettings = new HashMap<>();


    /**
     * Constructs an empty measurement adapter
     */
    public MeasurementsAdapter(Context context, OnCardClickedListener callback) {
        this.context = context;
        probes = new ArrayList<>();
        this.callback = callback;
        // Stable ids go with getItemId, which derives each id from the probe's serial number so
        // that a card keeps its identity when the list changes.
        setHasStableIds(true);
    }

    @SuppressWarnings("unused")
    public MeasurementsAdapter(Context context, OnCardClickedListener callback, Map<String, List<DisplayAndLogSetting>> displaySettings) {
        this(context, callback);
        // Entries are copied into the adapter's own map, so later changes to the caller's map do
        // not reach the adapter.
        if (displaySettings.size() > 0)
            this.displaySettings.putAll(displaySettings);
    }

    /**
     * @param context           the context
     * @param callback          the listener for card clicks
     * @param inDataloggingMode this value indicates if this is in Data Logging Mode
     */
    @SuppressWarnings("SameParameterValue")
    public MeasurementsAdapter(Context context, OnCardClickedListener callback, boolean inDataloggingMode) {
        this(context, callback);
        // Logging mode is fixed for the adapter's lifetime. It greys out disconnected probes,
        // hides settings and target, and keeps placeholders for removed probes.
        this.inDataLoggingMode = inDataloggingMode;
    }

    public boolean hasDisplaySettings(ProbeData probeData) {
        return displaySettings != null && displaySettings.containsKey(probeData.getSerialNumber());
    }

    @Override
    public MeasurementsAdapter.MeasurementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the card to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_measurement, parent, false);
        MeasurementsAdapter.MeasurementHolder holder = new MeasurementsAdapter.MeasurementHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(MeasurementsAdapter.MeasurementHolder holder, int position) {
        // In data logging mode a disconnected probe only gets the grey background and 0.3 alpha;
        // its card data and collapse state are not set on this bind. All other cards get their
        // data first and then the collapse state without animation.
        final boolean showAsDisconnected = inDataLoggingMode && !probes.get(position).getIsConnected();

        if (showAsDisconnected) {
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.grey_d5));
            holder.setAlphaToViews(0.3f);
        } else {
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
            holder.setAlphaToViews(1f);

            ProbeData probeData;
            holder.position = position;
            probeData = probes.get(position);
            holder.setCardData(position, probeData);
            holder.handleCollapseState(false);
        }

    }

    @Override
    public long getItemId(int i) {
        // The id is the hash code of the serial number, so it follows the probe rather than its
        // index.
        return probes.get(i).getSerialNumber().hashCode();
    }


    @Override
    public int getItemCount() {
        return probes.size();
    }

    /**
     * Updates the data for the specified probe
     *
     * @param probe the probe to add or update
     */
    public void updateProbe(ProbeData probe) {
        // Membership uses ProbeData.equals. A new probe is appended with an insert notice, and a
        // known one is replaced at its index followed by a full refresh.
        if (!probes.contains(probe)) {
            probes.add(probe);
            notifyItemInserted(probes.size() - 1);
        } else {
            int pos = probes.indexOf(probe);
            probes.set(pos, probe);
            notifyDataSetChanged();
        }
    }

    /**
     * Adds a probe at the specified position
     *
     * @param probe the probe to add
     * @param pos   the position in the list
     */
    public void addProbe(ProbeData probe, int pos) {
        probes.add(pos, probe);
        notifyItemInserted(pos);
    }

    /**
     * Update the measurements manually.
     *
     * @param probe          The Probe Data
     * @param measurementsDB The measurements for this probe
     */

    public void updateMeasurementsManually(ProbeData probe, List<Measurement> measurementsDB) {
        // Each stored measurement is written into the probe by its measurement type. The probe
        // should already be in the list so that indexOf gives a valid position to refresh.
        for (Measurement m : measurementsDB) {
            probe.setMeasurementByUnit((byte) m.getMeasurementType(), (float) m.getValue());
        }
        notifyItemChanged(probes.indexOf(probe));
    }

    /**
     * Removes a probe
     *
     * @param probe the probe to remove
     * @return the position that the probe was in
     */
    public int removeProbe(ProbeData probe) {
        // The index is read before removal, so it is -1 when the probe is not in the list.
        int pos = probes.indexOf(probe);
        probes.remove(probe);
        notifyDataSetChanged();
        return pos;
    }

    //Removes a probe; in data logging mode it is replaced by a disconnected placeholder
    public void removeProbeWithReplacement(ProbeData probe) {
        final int probePos;
        if (inDataLoggingMode) {
            // A probe not in the list gets its placeholder at index 0. Otherwise the placeholder
            // is inserted at the probe's index, pushing the original down one place, and remove
            // then takes out the original, so the placeholder ends up in the original's slot.
            probePos = probes.indexOf(probe) < 0 ? 0 : probes.indexOf(probe);
            //insert placeholder
            ProbeData placeHolderProbe = buildPlaceHolderProbeFromDisconnectedProbe(probe);
            probes.add(probePos, placeHolderProbe);
        }
        probes.remove(probe);
        notifyDataSetChanged();
    }

    //Builds a disconnected copy of the probe to be left in the list in data logging mode
    private ProbeData buildPlaceHolderProbeFromDisconnectedProbe(ProbeData probe) {
        ProbeData leftInListPlaceHolder = probe.clone();
        // Connection status 0 makes getIsConnected report the copy as disconnected, so
        // onBindViewHolder greys it out.
        leftInListPlaceHolder.setConnectionStatus(0);

        return leftInListPlaceHolder;
    }

    public List<ProbeData> getDisconnectedProbes() {
        // Returns a new list holding only the probes that report as not connected, in adapter
        // order.
        List<ProbeData> disconnectedProbes = new ArrayList<>();

        for (ProbeData probeData : probes) {
            if (!probeData.getIsConnected()) {
                disconnectedProbes.add(probeData);
            }
        }

        return disconnectedProbes;
    }

    /**
     * @return the list of the probes
     */
    public List<ProbeData> getProbes() {
        return probes;
    }

    public void setDisplaySettings(Map<String, List<DisplayAndLogSetting>> displaySettings) {
        // passing the adapter's own map must not clear it
        if (displaySettings != this.displaySettings) {
            // Replaces the contents of the adapter's map rather than the map itself, so the map
            // that refresh tasks write into stays the same object.
            this.displaySettings.clear();
            this.displaySettings.putAll(displaySettings);
        }
        notifyDataSetChanged();
    }

    /**
     * Listener class for measurements card
     */
    public interface OnCardClickedListener {
        /**
         * Called when the target view of the card is clicked
         *
         * @param data the probe data of the card
         */
        void onTargetClicked(ProbeData data);

        /**
         * Called when the settings view of the card is clicked
         *
         * @param data the probe data of the card
         */
        void onSettingsClicked(ProbeData data);

    }



    private void refreshDisplayAndLoggingSettingsAsync(final ProbeData probeToRefresh) {
        // The load is set up only when ProbeHolder has at least one probe.
        if (ProbeHolder.getProbes().size() > 0) {
            new AutoAsyncTask(true) {
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs in the background step. It reads the stored settings for the serial,
                    // and when there are none it builds and inserts defaults and reads them back
                    // with findDisplaySettings before putting the list in the map.
                    DisplayAndLogSettingDatabaseAdapter displayDataSource = new DisplayAndLogSettingDatabaseAdapter(context);

                    List<DisplayAndLogSetting> displaySettingsList = displayDataSource.findSettingsBySerial(probeToRefresh.getSerialNumber());


                    if (displaySettingsList.isEmpty()) {

                        List<DisplayAndLogSetting> startSettings = DisplayAndLoggingSettingUtils.buildDefaultSettings(probeToRefresh);

                        displayDataSource.insertSettings(startSettings);
                        displaySettingsList = displayDataSource.findDisplaySettings(probeToRefresh.getSerialNumber());
                    }
                    displaySettings.put(probeToRefresh.getSerialNumber(), displaySettingsList);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    //update UI once more
                    setDisplaySettings(displaySettings);

                }
            };
        }

    }


}
