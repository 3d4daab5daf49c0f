/*
 * Performs one blocking helper call on the thread that runs it and hands the outcome back through
 * helper.handler, so the RelayCallback is touched only by tasks posted there. Kind 0 fetches a
 * subscription for url and posts either an EventPoster carrying the text or a FailureNotifier. Any
 * other kind calls startXrayHelper for url and posts RelayStatusTask kind 6 on success, or kind 7
 * after writing error and a message into helper.state and helper.detail.
 */
package app.bypass;

import common.FailureWrapper;
import result.Failure;
import result.ResultCheck;
import result.UnitValue;
import events.EventPoster;
import channel.RelayCallback;

import android.util.Log;

/**
 * Runs a helper operation off the main thread and reports the outcome on the helper's handler.
 * {@code kind} 0 fetches the subscription, any other value starts the xray helper.
 */
public final class ConfigUpdateTask implements Runnable {
    /**
     * Picks the branch in run: 0 fetches the subscription, every other value (for example 5) takes
     * the start path.
     */
    public final int kind;
    public final BypassPlugin helper;
    public final String url;
    public final RelayCallback callback;

    public ConfigUpdateTask(BypassPlugin bypassPlugin, String url, RelayCallback relayCallback, int kind) {
        this.kind = kind;
        this.helper = bypassPlugin;
        this.url = url;
        this.callback = relayCallback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BypassPlugin helper = this.helper;
                String url = this.url;
                RelayCallback relayCallback = this.callback;
                Object runCatching;
                // Catching Throwable rather than Exception turns even errors into a wrapped
                // failure value, so run always reaches the posting code below instead of dying on
                // the worker thread.
                try {
                    runCatching = helper.fetchSubscription(url);
                } catch (Throwable e) {
                    runCatching = FailureWrapper.wrap(e);
                }
                if (!(runCatching instanceof Failure)) {
                    final String subscription = (String) runCatching;
                    // Event code 18 delivers the fetched text to the callback on the handler's
                    // thread.
                    helper.handler.post(new EventPoster(relayCallback, 18, subscription));
                }
                final Throwable failure = ResultCheck.exceptionOf(runCatching);
                if (failure == null) {
                    return;
                }
                Log.w("Enduro/Whitelist", "Обновление подписки через обход не удалось", failure);
                // FailureNotifier kind 0 reports subscription_failed, using the exception message
                // or a fixed fallback text.
                helper.handler.post(new FailureNotifier(relayCallback, failure, 0));
                return;
            }
            default: {
                BypassPlugin helper = this.helper;
                String url = this.url;
                RelayCallback relayCallback = this.callback;
                Object runCatching;
                try {
                    helper.startXrayHelper(url);
                    // A shared unit value marks success, because startXrayHelper yields nothing to
                    // pass on.
                    runCatching = UnitValue.INSTANCE;
                } catch (Throwable e) {
                    runCatching = FailureWrapper.wrap(e);
                }
                if (!(runCatching instanceof Failure)) {
                    helper.handler.post(new RelayStatusTask(relayCallback, helper, 6));
                }
                final Throwable failure = ResultCheck.exceptionOf(runCatching);
                if (failure == null) {
                    return;
                }
                Log.e("Enduro/Whitelist", "Unable to start xray helper", failure);
                // State and detail must be set before kind 7 is posted, because that task reads
                // helper.detail as its error text; the fallback keeps detail non-null when the
                // exception has no message.
                helper.state = "error";
                String message = failure.getMessage();
                if (message == null) {
                    message = "Не удалось запустить помощник обхода";
                }
                helper.detail = message;
                helper.handler.post(new RelayStatusTask(relayCallback, helper, 7));
                return;
            }
        }
    }
}
