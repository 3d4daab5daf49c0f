/*
 * The outcome of a step that threw: holds the Throwable, so a failure can travel as a value.
 */
package result;

public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
