/*
 * Stores one int value under a tailor property name, read and written through a getter and a
 * setter.
 */
package com.ralrotro.layout.property;

import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.util.TSTailorPropertyName;

/**
 * A tailor property holding one int layout setting, such as a level orientation or the level a
 * node was placed on.
 */
public class TSBaseIntLayoutProperty extends TSTailorProperty {
    /**
     * currentValue is 0 until it is set.
     */
    private int currentValue;

    public TSBaseIntLayoutProperty(TSTailorPropertyName propertyName) {
        super(propertyName);
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(int value) {
        currentValue = value;
    }
}
