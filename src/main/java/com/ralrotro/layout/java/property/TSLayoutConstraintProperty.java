/*
 * Declares what every Java layout constraint provides: a validity check through
 * computeIfValidConstraint, and a text round trip through write and read that maps graph objects
 * through the object table. The only shared helper is a duplicate check for the constraint's
 * lists.
 */
package com.ralrotro.layout.java.property;

import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.layout.property.TSBaseLayoutConstraintProperty;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;

/**
 * Base of the Java layouts' constraints. Each constraint checks its own lists for validity, and
 * writes itself as one text record whose nodes and edges are table IDs. The record starts with the
 * class name and an open bracket; {@code read} takes the rest up to, but not including, the final
 * close bracket, so the reader of a file consumes the head and the close bracket itself. Every
 * subclass keeps a public no-argument constructor, through which a reader or a copy makes it.
 */
public abstract class TSLayoutConstraintProperty extends TSBaseLayoutConstraintProperty {
    protected TSLayoutConstraintProperty(TSTailorPropertyName propertyName) {
        super(propertyName);
    }

    /**
     * Returns true when no element occurs twice in the list.
     */
    protected boolean isUnique(List list) {
        // Equality is by equals and hashCode: [a, b, a] gives a set of 2 against a size of 3, so
        // false; an empty list gives true.
        return new HashSet(list).size() == list.size();
    }

    /**
     * Sets the valid flag by the constraint's own rule.
     */
    public abstract void computeIfValidConstraint();

    public abstract void write(TSGraphObjectTable objectTable, Writer writer) throws IOException;

    public abstract void read(TSGraphObjectTable objectTable, TSParser parser) throws IOException;
}
