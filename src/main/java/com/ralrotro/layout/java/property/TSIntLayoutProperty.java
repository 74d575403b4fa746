/*
 * Adds no state or behaviour of its own: it only ties the int layout property base to an int
 * property name.
 */
package com.ralrotro.layout.java.property;

import com.ralrotro.layout.property.TSBaseIntLayoutProperty;
import com.ralrotro.util.TSIntTailorPropertyName;

/**
 * An int layout setting of the Java layouts, stored under an int property name.
 */
public class TSIntLayoutProperty extends TSBaseIntLayoutProperty {
    public TSIntLayoutProperty(TSIntTailorPropertyName propertyName) {
        super(propertyName);
    }
}
