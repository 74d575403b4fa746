/*
 * Its class selects the int getValue overload of TSProperties; equality ignores the class and
 * compares category and key.
 */
package com.ralrotro.util;

/**
 * The name of a tailor property whose value is of type int.
 */
public class TSIntTailorPropertyName extends TSTailorPropertyName {
    public TSIntTailorPropertyName(String category, String key) {
        super(category, key);
    }
}
