/*
 * Keeps one object's tailor properties in a single list, in the order they were set.
 * setTailorProperty either appends a property or replaces one in place, the getters scan the list
 * from the front, and toList hands out a separate list. Single-valued properties act as one slot
 * per name, while other properties pile up under a shared name.
 */
package com.ralrotro.graph;

import com.ralrotro.util.TSTailorPropertyName;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The tailor properties of one graph object, in the order they were set.
 */
public class TSTailorMap {
    private final List properties = new ObjectList();

    /**
     * Adds the property. A single-valued property replaces the single-valued one of the same
     * name in its place; the same instance is not added twice.
     */
    public void setTailorProperty(TSTailorProperty property) {
        // The same-instance check comes before the name check, so setting a property that is
        // already held does nothing, even for a multi-valued one.
        for (int i = 0; i < properties.size(); i++) {
            TSTailorProperty old = (TSTailorProperty) properties.get(i);
            if (old == property) {
                return;
            }
            if (property.isSingleValued() && old.isSingleValued()
                    && old.getPropertyName().equals(property.getPropertyName())) {
                // Replacing at index i keeps the old property's position, so the order in which
                // names were first set survives a changed value.
                properties.set(i, property);
                return;
            }
        }
        // Reached when no entry matched, so a multi-valued property that is not already held is
        // appended; for example, two constraints under one name give two entries.
        properties.add(property);
    }

    /**
     * Returns the first property of the given name, or null.
     */
    public TSTailorProperty getTailorProperty(TSTailorPropertyName name) {
        for (Iterator i = properties.iterator(); i.hasNext();) {
            TSTailorProperty p = (TSTailorProperty) i.next();
            // Only the earliest match is returned, so for a multi-valued name the later entries
            // are reachable only through the list methods.
            if (p.getPropertyName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the properties whose name lies in one of the given categories.
     */
    public List getTailorPropertyList(String[] categories) {
        List wanted = Arrays.asList(categories);
        List result = new ObjectList();
        for (Iterator i = properties.iterator(); i.hasNext();) {
            TSTailorProperty p = (TSTailorProperty) i.next();
            if (wanted.contains(p.getPropertyName().getCategory())) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * Returns a copy of the property list, so callers may remove properties while they loop.
     */
    public List toList() {
        return new ObjectList(properties);
    }

    public void removeTailorProperty(TSTailorProperty property) {
        properties.remove(property);
    }
}
