/*
 * Carries out one relay step chosen by kind and reports it to the RelayCallback. Kind 0 probes
 * relay traffic and posts either ReplyTask code 24 or FailureNotifier kind 1 to helper.handler.
 * Kinds 1, 3, 4, 6, 8 and 10 send helper.statusMap() through onStatus; kinds 2, 5, 7, 9 and 11
 * send relay_start_failed with helper.detail through onError. Any other kind stops the helper
 * process and then posts kind 3, so the callback gets the status after the stop.
 */
package app.bypass;

import common.FailureWrapper;
import result.Failure;
import result.ResultCheck;
import result.UnitValue;
import reply.ReplyTask;
import channel.RelayCallback;

import android.util.Log;

import java.util.Map;

/**
 * Reports relay status to the callback. {@code kind} 0 probes relay traffic, odd-numbered
 * status kinds send the status map, even ones report a start failure, and any other value
 * stops the helper process.
 */
public final class RelayStatusTask implements Runnable {
    /**
     * Values outside 0 to 11 fall to the stop branch; for example 12 stops the process and then
     * reports status.
     */
    public final int kind;
    public final RelayCallback callback;
    public final BypassPlugin helper;

    public RelayStatusTask(RelayCallback relayCallback, BypassPlugin bypassPlugin, int kind) {
        this.kind = kind;
        this.callback = relayCallback;
        this.helper = bypassPlugin;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BypassPlugin helper = this.helper;
                Object runCatching;
                // The probe's failure, including any Error, is captured as a value so the outcome
                // is always posted to the handler instead of ending the thread.
                try {
                    helper.probeRelayTraffic();
                    runCatching = UnitValue.INSTANCE;
                } catch (Throwable e) {
                    runCatching = FailureWrapper.wrap(e);
                }
                RelayCallback relayCallback = this.callback;
                if (!(runCatching instanceof Failure)) {
                    helper.handler.post(new ReplyTask(24, relayCallback));
                }
                final Throwable failure = ResultCheck.exceptionOf(runCatching);
                if (failure == null) {
                    return;
                }
                Log.w("Enduro/Whitelist", "Whitelist relay traffic probe failed", failure);
                helper.handler.post(new FailureNotifier(relayCallback, failure, 1));
                return;
            }
            case 1: {
                Map<String, Object> statusMap = this.helper.statusMap();
                this.callback.onStatus(statusMap);
                return;
            }
            case 2:
                // The text is whatever helper.detail holds when this runs; ConfigUpdateTask writes
                // it before posting kind 7.
                this.callback.onError("relay_start_failed", this.helper.detail, null);
                return;
            case 3: {
                Map<String, Object> statusMap = this.helper.statusMap();
                this.callback.onStatus(statusMap);
                return;
            }
            case 4: {
                Map<String, Object> statusMap = this.helper.statusMap();
                this.callback.onStatus(statusMap);
                return;
            }
            case 5:
                this.callback.onError("relay_start_failed", this.helper.detail, null);
                return;
            case 6: {
                Map<String, Object> statusMap = this.helper.statusMap();
                this.callback.onStatus(statusMap);
                return;
            }
            case 7:
                this.callback.onError("relay_start_failed", this.helper.detail, null);
                return;
            case 8: {
                Map<String, Object> statusMap = this.helper.statusMap();
                this.callback.onStatus(statusMap);
                return;
            }
            case 9:
                this.callback.onError("relay_start_failed", this.helper.detail, null);
                return;
            case 10: {
                Map<String, Object> statusMap = this.helper.statusMap();
                this.callback.onStatus(statusMap);
                return;
            }
            case 11:
                this.callback.onError("relay_start_failed", this.helper.detail, null);
                return;
            default:
                // stopProcess runs on this thread before kind 3 is posted, so the status map is
                // read only after the stop call has returned.
                this.helper.stopProcess();
                this.helper.handler.post(new RelayStatusTask(this.callback, this.helper, 3));
                return;
        }
    }

    /**
     * Sets the same three fields as the first constructor with helper and callback swapped in the
     * parameter list, so either argument order builds an identical task.
     */
    public RelayStatusTask(BypassPlugin bypassPlugin, RelayCallback relayCallback, int kind) {
        this.kind = kind;
        this.helper = bypassPlugin;
        this.callback = relayCallback;
    }
}
