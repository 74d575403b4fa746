/*
 * Its class selects the double getValue overload of TSProperties; equality ignores the class and
 * compares category and key.
 */
package com.ralrotro.util;

/**
 * The name of a tailor property whose value is of type double.
 */
public class TSDoubleTailorPropertyName extends TSTailorPropertyName {
    public TSDoubleTailorPropertyName(String category, String key) {
        super(category, key);
    }
}
