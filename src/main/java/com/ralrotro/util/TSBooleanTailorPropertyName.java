/*
 * Its class selects the boolean getValue overload of TSProperties; equality ignores the class and
 * compares category and key.
 */
package com.ralrotro.util;

/**
 * The name of a tailor property whose value is of type boolean.
 */
public class TSBooleanTailorPropertyName extends TSTailorPropertyName {
    public TSBooleanTailorPropertyName(String category, String key) {
        super(category, key);
    }
}
