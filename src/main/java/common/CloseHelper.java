/*
 * Closes a resource after a failure: a failure to close is added to the cause as suppressed, so the
 * cause stays the one rethrown.
 */
package common;

import java.io.Closeable;

public final class CloseHelper {
    private CloseHelper() {
    }

    public static void closeWithCause(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
