/*
 * Only a type marker: TSProperties has no string overload, and equality compares category and key
 * alone.
 */
package com.ralrotro.util;

/**
 * The name of a tailor property whose value is of type string.
 */
public class TSStringTailorPropertyName extends TSTailorPropertyName {
    public TSStringTailorPropertyName(String category, String key) {
        super(category, key);
    }
}
