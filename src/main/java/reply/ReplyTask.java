/*
 * Answers the RelayCallback on the thread that runs it; kind 24 replies success with no value.
 */
package reply;

import channel.RelayCallback;

public final class ReplyTask implements Runnable {
    public final int kind;
    public final RelayCallback callback;

    public ReplyTask(int kind, RelayCallback relayCallback) {
        this.kind = kind;
        this.callback = relayCallback;
    }

    @Override
    public final void run() {
        if (this.kind == 24) {
            this.callback.onStatus(null);
        }
    }
}
