/*
 * Keeps the shared state of every constraint kind: a free-text name and two flags. Subclasses pass
 * in the property name for their kind. isSingleValued is public and not final, so a subclass may
 * answer differently.
 */
package com.ralrotro.layout.property;

import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.util.TSTailorPropertyName;

/**
 * Base of the layout constraints a graph carries as tailor properties. Besides the property name
 * shared by all constraints of one kind, each constraint has a free-text display name, a valid flag
 * (set by the constraint's own check of its lists) and a fulfilled flag (set by the layout that
 * applied it). A graph keeps every constraint it is given, even when several share one property
 * name.
 */
public abstract class TSBaseLayoutConstraintProperty extends TSTailorProperty {
    /**
     * name is null until it is set.
     */
    private String name;
    /**
     * valid starts false, so a constraint counts as invalid until its check sets it.
     */
    private boolean valid;
    /**
     * fulfilled starts false until the layout sets it.
     */
    private boolean fulfilled;

    protected TSBaseLayoutConstraintProperty(TSTailorPropertyName propertyName) {
        super(propertyName);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isValid() {
        return valid;
    }

    public void setIsValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isFulfilled() {
        return fulfilled;
    }

    public void setFulfilled(boolean fulfilled) {
        this.fulfilled = fulfilled;
    }

    /**
     * A graph keeps every constraint it is given, even those that share one property name.
     */
    public boolean isSingleValued() {
        return false;
    }
}
