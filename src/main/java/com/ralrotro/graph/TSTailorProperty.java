/*
 * Holds a property's fixed name and a changeable owner reference. Properties are single-valued by
 * default, so a subclass overrides isSingleValued to let a tailor map keep several entries under
 * one name.
 */
package com.ralrotro.graph;

import com.ralrotro.util.TSTailorPropertyName;

/**
 * The base of every tailor property: a layout option or a layout constraint set on a graph
 * object under a property name.
 */
public class TSTailorProperty {
    private final TSTailorPropertyName propertyName;
    private TSGraphObject owner;

    public TSTailorProperty(TSTailorPropertyName propertyName) {
        this.propertyName = propertyName;
    }

    public TSTailorPropertyName getPropertyName() {
        return propertyName;
    }

    /**
     * Returns the object this property was last set on.
     */
    public TSGraphObject getOwner() {
        return owner;
    }

    public void setOwner(TSGraphObject owner) {
        // Nothing here checks or clears an earlier owner; the field simply takes the last object
        // given.
        this.owner = owner;
    }

    /**
     * Tells whether setting this property replaces one of the same name. Layout constraints
     * return false: an object holds many constraints under one name.
     */
    public boolean isSingleValued() {
        return true;
    }
}
