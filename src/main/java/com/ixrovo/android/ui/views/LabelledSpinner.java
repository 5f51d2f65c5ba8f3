/*
 * Combines a label TextView and a Spinner, both inflated from one layout into a vertical
 * LinearLayout, and passes the spinner's selection events to a single listener that receives this
 * compound view. The adapter and selection calls go straight through to the inner spinner.
 */
package com.ixrovo.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ixrovo.android.R;

/**
 * A Spinner with a label above it. The label can be given in the layout with android:text or set
 * later with setLabelText. Choices are reported through OnItemChosenListener.
 */
public class LabelledSpinner extends LinearLayout {

    private TextView txtLabel;
    private Spinner spinner;
    private OnItemChosenListener onItemChosenListener;

    public LabelledSpinner(Context context) {
        this(context, null);
    }

    public LabelledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflating with this view as the root adds the layout's views as children of this
        // LinearLayout.
        inflate(context, R.layout.view_labelled_spinner, this);
        txtLabel = (TextView) findViewById(R.id.txt_spinner_label);
        spinner = (Spinner) findViewById(R.id.spinner);

        // Only android:text is requested, so index 0 is that attribute. getText returns null when
        // the attribute is absent, which leaves the layout's own label text in place.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence label = a.getText(0);
        // The array is recycled right after the read, because a TypedArray must not be used once
        // recycled.
        a.recycle();
        if (label != null) {
            txtLabel.setText(label);
        }

        // The listener field is read at each event, so a listener set later still gets calls, and
        // events that arrive while it is null are dropped.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (onItemChosenListener != null) {
                    // LabelledSpinner.this is passed rather than the inner spinner, so one
                    // listener can tell several instances apart.
                    onItemChosenListener.onItemChosen(LabelledSpinner.this, parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (onItemChosenListener != null) {
                    onItemChosenListener.onNothingChosen(LabelledSpinner.this, parent);
                }
            }
        });
    }

    public void setAdapter(SpinnerAdapter adapter) {
        spinner.setAdapter(adapter);
    }

    /**
     * The position of the selected item, or AdapterView.INVALID_POSITION when there is none.
     */
    public int getSelection() {
        return spinner.getSelectedItemPosition();
    }

    public void setSelection(int position) {
        spinner.setSelection(position);
    }

    public void setLabelText(@StringRes int labelResId) {
        txtLabel.setText(labelResId);
    }

    public void setOnItemChosenListener(OnItemChosenListener onItemChosenListener) {
        this.onItemChosenListener = onItemChosenListener;
    }

    /**
     * A disabled spinner cannot be opened, so the choice shown is read-only.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // A LinearLayout does not pass its enabled state to its children, so the label and the
        // spinner are set directly.
        super.setEnabled(enabled);
        txtLabel.setEnabled(enabled);
        spinner.setEnabled(enabled);
    }

    public interface OnItemChosenListener {
        void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id);

        void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView);
    }
}
