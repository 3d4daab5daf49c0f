/*
 * Reads an outcome value: the Throwable of a Failure, or null for any other value.
 */
package result;

public final class ResultCheck {
    private ResultCheck() {
    }

    public static Throwable exceptionOf(Object outcome) {
        return outcome instanceof Failure ? ((Failure) outcome).exception : null;
    }
}
