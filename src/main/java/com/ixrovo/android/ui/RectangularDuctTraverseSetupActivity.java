/*
 * Supplies the rectangular parts of the shared duct traverse setup: the duct type for the view,
 * the two size entries it reads by tag, a validator over those entries, and the insertion depths
 * stored in the screen data. Sizes are validated in the units the user entered, with isMetric
 * passed along, while the calculator and the stored sizes use inches.
 */
package com.ixrovo.android.ui;

import com.ixrovo.android.models.DuctTraverseScreenData;
import com.ixrovo.android.ui.views.DuctView;
import com.ixrovo.android.utils.DuctSizeValidator;
import com.ixrovo.android.utils.DuctTraverseSetupUtils;
import com.ixrovo.android.utils.RectangleInsertionDepthsCalculator;
import com.ixrovo.android.utils.ValidationException;

/**
 * Setup of a rectangular duct traverse: width, height and wall thickness. Horizontal insertion
 * depths come from the width, vertical ones from the height.
 */
public class RectangularDuctTraverseSetupActivity extends DuctTraverseSetupActivity {

    @Override
    protected int getDuctType() {
        return DuctView.RECTANGULAR;
    }

    @Override
    protected String[] getSizeTags() {
        // These two tags name the size entries this duct needs; buildValidator and
        // setDuctSizeAndInsertions read their values back by the same tags.
        return new String[]{DuctTraverseSetupUtils.TAG_WIDTH, DuctTraverseSetupUtils.TAG_HEIGHT};
    }

    @Override
    protected DuctSizeValidator buildValidator(double thickness) throws ValidationException {
        // getValue gives the entered units, not inches, so the validator also gets isMetric to
        // judge them.
        double width = getValue(DuctTraverseSetupUtils.TAG_WIDTH);
        double height = getValue(DuctTraverseSetupUtils.TAG_HEIGHT);
        DuctSizeValidator validator = new DuctSizeValidator(width, height, thickness, isMetric);
        validator.setWidth(width);
        validator.setHeight(height);
        validator.setThickness(thickness);
        return validator;
    }

    @Override
    protected void setDuctSizeAndInsertions(DuctTraverseScreenData screenData, double thicknessInches, boolean isLogT) {
        // Inch values here, so the calculator works in one unit whatever system the user entered;
        // they are narrowed to float for its constructor.
        double widthInches = getValueInches(DuctTraverseSetupUtils.TAG_WIDTH);
        double heightInches = getValueInches(DuctTraverseSetupUtils.TAG_HEIGHT);
        RectangleInsertionDepthsCalculator calculator = new RectangleInsertionDepthsCalculator(
                (float) widthInches, (float) heightInches, (float) thicknessInches, isLogT);

        screenData.setWidthInches(widthInches);
        screenData.setHeightInches(heightInches);
        // The calculator's depth results go through toArray before they are stored; the inch sizes
        // are stored alongside them.
        screenData.setHorizontalInsertions(toArray(calculator.getHorizontalInsertionDepths()));
        screenData.setVerticalInsertions(toArray(calculator.getVerticalInsertionDepths()));
    }
}
