/*
 * Holds one double value under the name passed to the superclass; it starts at 0.0, as Java
 * initializes fields, until setCurrentValue replaces it.
 */
package com.ralrotro.layout.java.property;

import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.util.TSDoubleTailorPropertyName;

/**
 * A double layout setting of the Java layouts, such as a spacing, stored under a double property
 * name.
 */
public class TSDoubleLayoutProperty extends TSTailorProperty {
    private double currentValue;

    public TSDoubleLayoutProperty(TSDoubleTailorPropertyName propertyName) {
        super(propertyName);
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(double value) {
        currentValue = value;
    }
}
