/*
 * Delivers a payload to the RelayCallback on the thread that runs it; kind 18 replies the payload as
 * the call's success value.
 */
package events;

import channel.RelayCallback;

public final class EventPoster implements Runnable {
    public final RelayCallback callback;
    public final int kind;
    public final String payload;

    public EventPoster(RelayCallback relayCallback, int kind, String payload) {
        this.callback = relayCallback;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        if (this.kind == 18) {
            this.callback.onStatus(this.payload);
        }
    }
}
