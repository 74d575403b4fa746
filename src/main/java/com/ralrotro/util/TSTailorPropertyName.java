/*
 * Identifies a property by two strings and serves as a hash key, with hashCode built from the same
 * two parts as equals.
 */
package com.ralrotro.util;

/**
 * The name of a tailor property: a category (such as "layout.java.global") and a key within it.
 * Two names are equal when both parts are.
 */
public class TSTailorPropertyName {
    private final String category;
    private final String key;

    public TSTailorPropertyName(String category, String key) {
        this.category = category;
        this.key = key;
    }

    public String getCategory() {
        return category;
    }

    /**
     * The class is not compared, so a boolean and an int name with the same parts are equal. Both
     * parts must be non-null, or equals and hashCode throw NullPointerException.
     */
    public boolean equals(Object o) {
        return o instanceof TSTailorPropertyName && category.equals(((TSTailorPropertyName) o).category)
                && key.equals(((TSTailorPropertyName) o).key);
    }

    public int hashCode() {
        return category.hashCode() * 31 + key.hashCode();
    }

    public String toString() {
        return category + ":" + key;
    }
}
