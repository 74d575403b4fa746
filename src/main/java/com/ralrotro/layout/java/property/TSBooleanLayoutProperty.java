/*
 * Holds one boolean value under the name passed to the superclass; it starts false and changes
 * only through setCurrentValue.
 */
package com.ralrotro.layout.java.property;

import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.util.TSBooleanTailorPropertyName;

/**
 * A boolean layout setting of the Java layouts, such as a switch, stored under a boolean property
 * name.
 */
public class TSBooleanLayoutProperty extends TSTailorProperty {
    private boolean currentValue;

    public TSBooleanLayoutProperty(TSBooleanTailorPropertyName propertyName) {
        super(propertyName);
    }

    public boolean getCurrentValueAsBoolean() {
        return currentValue;
    }

    public void setCurrentValue(boolean value) {
        currentValue = value;
    }
}
