/*
 * Turns a caught Throwable into an onError call on the RelayCallback, choosing the error code by
 * kind and using the throwable's message as the text, or a fixed fallback when that message is
 * null.
 */
package app.bypass;

import channel.RelayCallback;

/**
 * Reports a failure to the callback: {@code kind} 0 for a subscription failure,
 * any other value for a relay probe failure.
 */
public final class FailureNotifier implements Runnable {
    /**
     * 0 gives subscription_failed; every other value, such as the 1 posted after a failed traffic
     * probe, gives relay_probe_failed.
     */
    public final int kind;
    public final RelayCallback callback;
    public final Throwable cause;

    public FailureNotifier(RelayCallback relayCallback, Throwable cause, int kind) {
        this.kind = kind;
        this.callback = relayCallback;
        this.cause = cause;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RelayCallback relayCallback = this.callback;
                String text;
                // getMessage returns null for throwables built without a message, so the fallback
                // keeps the reported text non-null.
                String message = this.cause.getMessage();
                if (message != null) {
                    text = message;
                } else {
                    text = "Не удалось получить подписку";
                }
                relayCallback.onError("subscription_failed", text, null);
                return;
            }
            default: {
                RelayCallback relayCallback = this.callback;
                String text;
                String message = this.cause.getMessage();
                if (message != null) {
                    text = message;
                } else {
                    text = "Tunnel traffic check failed";
                }
                relayCallback.onError("relay_probe_failed", text, null);
                return;
            }
        }
    }
}
