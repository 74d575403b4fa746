/*
 * Holds one text value under the name passed to the superclass; it is null until setCurrentValue
 * is called, and the setter accepts null as well.
 */
package com.ralrotro.layout.java.property;

import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.util.TSStringTailorPropertyName;

/**
 * A text layout setting of the Java layouts, stored under a string property name.
 */
public class TSStringLayoutProperty extends TSTailorProperty {
    private String currentValue;

    public TSStringLayoutProperty(TSStringTailorPropertyName propertyName) {
        super(propertyName);
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(String value) {
        currentValue = value;
    }
}
