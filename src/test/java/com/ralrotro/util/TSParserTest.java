/*
 * Feeds TSParser short texts and checks that every read not matching the input throws IOException,
 * and that reading past the end throws EOFException.
 */
package com.ralrotro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class TSParserTest {
    /**
     * Lets each step be a lambda that throws IOException, which the java.util.function types do
     * not allow.
     */
    private interface Step {
        void run(TSParser parser) throws IOException;
    }

    @Test
    public void malformedRecordsAreRefused() throws IOException {
        Step[] steps = {
            p -> p.parseInputString("priority"),    // another key
            p -> p.parseInputString("text"),        // key without a colon
            p -> p.getInt(),                        // a word for a number
            p -> p.parseOpenBracket(),
        };
        for (Step step : steps) {
            try {
                // Each step gets a fresh parser on the same text, so it fails on its first read.
                step.run(new TSParser(new StringReader("text {")));
                fail();
            } catch (IOException expected) {
            }
        }
        TSParser parser = new TSParser(new StringReader("node: 4"));
        assertEquals("node", parser.getString());
        assertEquals(4, parser.getInt());
        try {
            parser.getString();
            fail();
        } catch (EOFException expected) {
        }
    }
}
