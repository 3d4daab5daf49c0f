/*
 * Gives a reader's lines as a LineList, read lazily while it is iterated.
 */
package common;

import java.io.BufferedReader;

import sequence.LineList;

public final class ReaderUtils {
    private ReaderUtils() {
    }

    public static LineList lines(BufferedReader reader) {
        return new LineList(reader);
    }
}
