/*
 * Turns a character stream into tokens with one character of lookahead and one token of pushback.
 * getString produces every token, while getInt and the parse methods check what it returned.
 * getText bypasses tokenising to read raw characters up to the line end. Every check throws
 * IOException at the first mismatch, so a record is read in the order it was written.
 */
package com.ralrotro.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads the text records that layout constraints write: "key: value" lines and blocks in curly
 * brackets. A token is a bracket or a word; a word ends at white space, a bracket or a colon, and
 * the colon is dropped. The last token can be pushed back and is then read again.
 */
public class TSParser {
    private final Reader reader;
    // one character read ahead, or NONE
    private int ahead = NONE;
    private String token;
    private boolean tokenHasColon;
    private boolean pushedBack;

    /**
     * -2 rather than -1, because end of input (-1) can be held in ahead and must be returned
     * again.
     */
    private static final int NONE = -2;

    public TSParser(Reader reader) {
        this.reader = reader;
    }

    /**
     * Returns the next word or bracket.
     */
    public String getString() throws IOException {
        // The pushed-back token keeps its tokenHasColon flag, so parseInputString still works
        // after a pushBack.
        if (pushedBack) {
            pushedBack = false;
            return token;
        }
        int c = read();
        while (c != -1 && Character.isWhitespace(c)) {
            c = read();
        }
        if (c == -1) {
            throw new EOFException("unexpected end of input");
        }
        tokenHasColon = false;
        if (c == '{' || c == '}') {
            token = String.valueOf((char) c);
            return token;
        }
        StringBuilder word = new StringBuilder();
        while (c != -1 && !Character.isWhitespace(c) && c != '{' && c != '}' && c != ':') {
            word.append((char) c);
            c = read();
        }
        // The colon is consumed and only remembered; any other stop character, end of input
        // included, is saved in ahead. For "level: 3}" this gives "level" with the colon, then
        // "3", then "}".
        if (c == ':') {
            tokenHasColon = true;
        } else {
            ahead = c;
        }
        token = word.toString();
        return token;
    }

    /**
     * Makes the next getString (or getInt, parse...) return the last token again.
     */
    public void pushBack() {
        pushedBack = true;
    }

    public int getInt() throws IOException {
        String word = getString();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new IOException("number expected, found \"" + word + "\"");
        }
    }

    /**
     * Returns the rest of the current line, without its line end.
     */
    public String getText() throws IOException {
        // Reads raw characters, so a pushed-back token is not seen and spaces after a colon are
        // kept. A carriage return before the line feed stays in the text, and end of input just
        // ends it.
        StringBuilder text = new StringBuilder();
        int c = read();
        while (c != -1 && c != '\n') {
            text.append((char) c);
            c = read();
        }
        return text.toString();
    }

    /**
     * Consumes "key:", and fails if the input has anything else there.
     */
    public void parseInputString(String key) throws IOException {
        String word = getString();
        // Both the word and the colon must match: "key :" fails because the space ends the word
        // before the colon.
        if (!word.equals(key) || !tokenHasColon) {
            throw new IOException("\"" + key + ":\" expected, found \"" + word + "\"");
        }
    }

    public void parseOpenBracket() throws IOException {
        expect("{");
    }

    public void parseCloseBracket() throws IOException {
        expect("}");
    }

    private void expect(String bracket) throws IOException {
        String found = getString();
        if (!found.equals(bracket)) {
            throw new IOException("\"" + bracket + "\" expected, found \"" + found + "\"");
        }
    }

    private int read() throws IOException {
        if (ahead != NONE) {
            int c = ahead;
            ahead = NONE;
            return c;
        }
        return reader.read();
    }
}
