/*
 * The reply to one method call of the app: BypassPlugin creates one per call and hands it to the
 * tasks, which answer through it once.
 */
package channel;

public interface RelayCallback {
    /** The call's success reply: a status map, the fetched text, or no value. */
    void onStatus(Object value);

    void onError(String code, String message, Object details);
}
