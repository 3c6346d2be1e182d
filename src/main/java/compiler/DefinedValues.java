/*
 * Scans the text for "#define NAME" directives, collects the names in a list, and counts newline
 * characters along the way. scanLines alternates between skipWhitespace, which skips whitespace
 * and ';' comments and counts newlines, and readToken, which reads one whitespace-delimited token.
 * When that token is exactly "#define", readToken passes the next identifier to readDefineName.
 * The chip constructor adds fixed names after the scan. Lookups are exact and case sensitive, and
 * the list may hold duplicates.
 */
package compiler;

import java.util.ArrayList;
import java.util.List;

public class DefinedValues {

    private List definedValues = new ArrayList<>();
    private final String text;
    private long numberOfLines = 0;

    public DefinedValues(String text) {
        this.text = text;

        scanLines();
    }

    //Adds chip identifications to defined values
    public DefinedValues(String text, int chip) {

        this.text = text;

        scanLines();

        // A chip code not listed here adds nothing. Each case adds several case variants because
        // isValueDefined matches names exactly.
        switch (chip) {
            case 36:
                definedValues.add("TCP184");
                definedValues.add("tcp184");
                break;
            case 35:
                definedValues.add("DS378");
                definedValues.add("dS378");
                definedValues.add("ds378");
                break;
            case 31:
                definedValues.add("DS1242");
                definedValues.add("dS1242");
                definedValues.add("ds1242");
                break;
            case 32:
                definedValues.add("DS2242");
                definedValues.add("dS2242");
                definedValues.add("ds2242");
                break;
            case 34:
                definedValues.add("DS2824");
                definedValues.add("dS2824");
                definedValues.add("ds2824");
                break;
            case 30:
                definedValues.add("DS3484");
                definedValues.add("dS3484");
                definedValues.add("ds3484");
                break;
            case 42:
                definedValues.add("DS2832");
                definedValues.add("dS2832");
                definedValues.add("ds2832");
                break;
        }
    }

    private void scanLines() {
        int pos;
        // The next token always starts where skipWhitespace stopped, so newlines are counted only
        // while skipping, never inside tokens.
        for (int i = 0; i < text.length(); i = readToken(pos)) {
            if ((pos = skipWhitespace(i)) >= text.length()) {
                return;
            }

            if (text.charAt(pos) != '#') {
                if (text.charAt(pos) == '\n') {
                    numberOfLines++;
                }
            }
        }
    }

    //If start of definition check name
    private int readToken(int i) {
        StringBuilder sb = new StringBuilder();
        // The first character is taken without a check; the caller only passes positions below the
        // text length.
        sb.append(text.charAt(i++));
        if (i > text.length()) {
            return i;
        }
        while (i != text.length() && !Character.isWhitespace(text.charAt(i))) {
            sb.append(text.charAt(i++));
            if (i > text.length()) {
                return i;
            }
        }
        //If has definition
        if (sb.toString().equals("#define")) {
            i = readDefineName(skipWhitespace(i));
        }
        return i;
    }

    // Skips whitespace and comments starting with ';' up to the end of line
    private int skipWhitespace(int i) {
        // After a ';', every character up to the newline is skipped, so "; #define X" defines
        // nothing. The newline itself is counted and ends the comment.
        boolean inComment = false;
        if (i == text.length()) {
            return i;
        }
        while (true) {
            if (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == ';' || inComment) {
                if (text.charAt(i) == '\n') {
                    numberOfLines++;
                    inComment = false;
                }
                if (text.charAt(i) == ';') {
                    inComment = true;
                }
                i++;
                if (i == text.length()) {
                    return i;
                }
            } else {
                return i;
            }
        }
    }

    private int readDefineName(int i) {
        StringBuilder sb = new StringBuilder();
        // A name must start with a letter: for "#define 9X" nothing is added, and scanning resumes
        // at the '9'.
        if (i < text.length() && Character.isLetter(text.charAt(i))) {
            sb.append(text.charAt(i++));
        } else {
            return i;
        }
        if (i >= text.length()) {
            definedValues.add(sb.toString());
            return i;
        }
        // The name ends at the first character that is not a letter, digit or '_', so "#define
        // A_1(x)" adds "A_1" and scanning resumes at '('.
        while (i <= text.length() && isIdentifierChar(text.charAt(i))) {
            sb.append(text.charAt(i++));
            if (i >= text.length()) {
                definedValues.add(sb.toString());
                return i;
            }
        }
        definedValues.add(sb.toString());
        return i;
    }

    private static boolean isIdentifierChar(char c) {
        if (Character.isLetterOrDigit(c)) {
            return true;
        }
        if (c == '_') {
            return true;
        }
        return false;
    }

    public List getDefinedValues() {
        return definedValues;
    }

    public boolean isValueDefined(String value) {
        return definedValues.contains(value);
    }

    public long getNumberOfLines() {
        return numberOfLines;
    }
}
