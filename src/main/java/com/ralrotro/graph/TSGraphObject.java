/*
 * Gives each graph object a lazily created TSTailorMap of layout properties. Reads cope with an
 * object that has none yet. Setting a property also makes this object the property's owner, so the
 * most recent setter owns it.
 */
package com.ralrotro.graph;

import com.ralrotro.util.TSTailorPropertyName;

import java.util.List;

/**
 * A graph object that can hold tailor properties (layout options and constraints).
 */
public abstract class TSGraphObject extends TSAbstractGraphObject {
    /**
     * Null until the first setTailorProperty, and again after removeAllTailorProperties.
     */
    private TSTailorMap tailorMap;

    /**
     * Returns the properties set on this object, or null when none was ever set.
     */
    public TSTailorMap getTailorMap() {
        return tailorMap;
    }

    /**
     * Returns the properties set on this object, in the order of getTailorMap().toList().
     */
    public List getTailorProperties() {
        // With no map this returns a new empty list, so adding to it sets nothing on the object.
        return tailorMap == null ? new ObjectList() : tailorMap.toList();
    }

    public TSTailorProperty getTailorProperty(TSTailorPropertyName name) {
        return tailorMap == null ? null : tailorMap.getTailorProperty(name);
    }

    /**
     * Sets the property on this object and makes this object its owner. The property stays on
     * any object it was set on before, so one instance may sit on several objects.
     */
    public void setTailorProperty(TSTailorProperty property) {
        if (tailorMap == null) {
            tailorMap = new TSTailorMap();
        }
        tailorMap.setTailorProperty(property);
        // Owner is set after storing; setting one property on a second object moves its owner
        // there.
        property.setOwner(this);
    }

    public void removeAllTailorProperties() {
        // Drops the whole map; getTailorMap returns null until a property is set again.
        tailorMap = null;
    }
}
