/*
 * Fills in the circular case of DuctTraverseSetupActivity. The only size field is the diameter,
 * and validation uses it in the entered units with the metric flag. The screen data gets the
 * diameter in inches plus its insertion depths from CircleInsertionDepthCalculator.
 */
package com.ixrovo.android.ui;

import com.ixrovo.android.models.DuctTraverseScreenData;
import com.ixrovo.android.ui.views.DuctView;
import com.ixrovo.android.utils.CircleInsertionDepthCalculator;
import com.ixrovo.android.utils.DuctSizeValidator;
import com.ixrovo.android.utils.DuctTraverseSetupUtils;
import com.ixrovo.android.utils.ValidationException;

/**
 * Setup of a circular duct traverse: diameter and wall thickness. The insertion depths along one
 * diameter are used for every diameter of the traverse.
 */
public class CircularDuctTraverseSetupActivity extends DuctTraverseSetupActivity {

    @Override
    protected int getDuctType() {
        return DuctView.CIRCULAR;
    }

    @Override
    protected String[] getSizeTags() {
        return new String[]{DuctTraverseSetupUtils.TAG_DIAMETER};
    }

    @Override
    protected DuctSizeValidator buildValidator(double thickness) throws ValidationException {
        // getValue reads the field in the units shown, hence isMetric; setDuctSizeAndInsertions
        // uses getValueInches instead.
        double diameter = getValue(DuctTraverseSetupUtils.TAG_DIAMETER);
        DuctSizeValidator validator = new DuctSizeValidator(diameter, thickness, isMetric);
        validator.setDiameter(diameter);
        validator.setThickness(thickness);
        return validator;
    }

    @Override
    protected void setDuctSizeAndInsertions(DuctTraverseScreenData screenData, double thicknessInches, boolean isLogT) {
        double diameterInches = getValueInches(DuctTraverseSetupUtils.TAG_DIAMETER);
        CircleInsertionDepthCalculator calculator = new CircleInsertionDepthCalculator(diameterInches, thicknessInches, isLogT);

        screenData.setDiameterInches(diameterInches);
        // Only the diameter and its insertions are set; isLogT is passed through to the calculator
        // unchanged.
        screenData.setDiameterInsertions(toArray(calculator.getInsertionDepthsInches()));
    }
}
