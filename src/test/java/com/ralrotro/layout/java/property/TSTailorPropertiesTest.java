/*
 * TSTailorProperties.newInstance returns a property whose class matches the value type of the name
 * it is given, and rejects other names with IllegalArgumentException.
 */
package com.ralrotro.layout.java.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralrotro.util.TSStringTailorPropertyName;
import com.ralrotro.util.TSTailorPropertyName;

import org.junit.Test;

public class TSTailorPropertiesTest {
    @Test
    public void newInstanceMakesThePropertyOfTheNamesType() {
        assertEquals(TSDoubleLayoutProperty.class,
            TSTailorProperties.newInstance(TSTailorProperties.HIERARCHICAL_EDGE_SPACING).getClass());
        assertEquals(TSIntLayoutProperty.class,
            TSTailorProperties.newInstance(TSTailorProperties.NODE_LABEL_REGION).getClass());
        assertEquals(TSBooleanLayoutProperty.class,
            TSTailorProperties.newInstance(TSTailorProperties.GRID_LEFT_TO_RIGHT).getClass());
        // A string name made on the spot, not one of the constants, still yields a string
        // property.
        assertEquals(TSStringLayoutProperty.class, TSTailorProperties.newInstance(
            new TSStringTailorPropertyName("layout.java.global", "global.text")).getClass());

        // A base-class TSTailorPropertyName and null must both throw; reaching fail means the name
        // was accepted.
        for (TSTailorPropertyName other : new TSTailorPropertyName[] {
                 new TSTailorPropertyName("layout.java.global", "global.plain"), null}) {
            try {
                TSTailorProperties.newInstance(other);
                fail("accepted " + other);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
