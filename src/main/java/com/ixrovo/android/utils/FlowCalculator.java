/*
 * Computes airflow as velocity in feet per minute times duct area in square feet. It then converts
 * that cubic-feet-per-minute result into the flow unit code chosen at construction.
 */
package com.ixrovo.android.utils;

public class FlowCalculator {

    private int velocityUnit;
    private int flowUnit;

    public FlowCalculator(int velocityUnit, int flowUnit) {
        this.velocityUnit = velocityUnit;
        this.flowUnit = flowUnit;
    }

    public double getFlow(double velocity, double ductAreaSquareInches) {
        return getFlowInCurrentFlowUnit(getVelocityInFeetMinute(velocity) *
                getDuctAreaInSquareFeet(ductAreaSquareInches));
    }

    private double getDuctAreaInSquareFeet(double ductAreaSquareInches) {
        return DimensionUnitsUtils.squareInchesToFeet(ductAreaSquareInches);
    }

    private double getVelocityInFeetMinute(double velocity) {
        // 2: velocity in meters per second
        if (velocityUnit == 2) {
            velocity = DimensionUnitsUtils.metersSecondToFeetMinute(velocity);
        }
        // Any velocity unit code other than 2 is taken to be in feet per minute already.
        return velocity;
    }

    private double getFlowInCurrentFlowUnit(double flow) {
        // Codes 17, 16 and 18 each pick the conversion named by their helper; any other code
        // leaves the value in cubic feet per minute.
        if (flowUnit == 17) {
            flow = DimensionUnitsUtils.cubicFeetMinuteToMetersHour(flow);
        } else if (flowUnit == 16) {
            flow = DimensionUnitsUtils.cubicFeetMinuteToMetersSecond(flow);
        } else if (flowUnit == 18) {
            flow = DimensionUnitsUtils.cubicFeetMinuteToLitersPerSecond(flow);
        }
        return flow;
    }
}
