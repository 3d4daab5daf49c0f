/*
 * Wraps a caught Throwable into a Failure outcome value.
 */
package common;

import result.Failure;

public final class FailureWrapper {
    private FailureWrapper() {
    }

    public static Failure wrap(Throwable exception) {
        return new Failure(exception);
    }
}
