/*
 * Drains a helper process's standard output on the thread that runs it, logging and appending each
 * line to the helper and turning recognised lines into state changes that pushState publishes. The
 * constructor fixes the line format: the one taking the process second sets kind 1, which parses
 * STATUS: and RESOLVE: lines, and the one taking the endpoint second sets kind 0, which scans for
 * a connected marker and error text. The loop blocks until the stream ends or reading throws.
 * Afterwards the reader is closed and, unless the helper is already idle or in error, the state is
 * forced to error, so a silent exit is still reported.
 * A process that was stopped or replaced is no longer the helper's and changes nothing then.
 */
package app.bypass;

import common.FailureWrapper;
import common.CloseHelper;
import common.ReaderUtils;

import result.ResultCheck;
import result.UnitValue;
import checks.Checks;
import strings.Encodings;
import strings.StringUtils;
import strings.PrefixUtils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * Reads a helper process's output line by line and updates the helper state from it.
 * If the output ends while the helper is neither idle nor in error, the helper is marked as failed.
 * A process that was stopped or replaced is left alone.
 */
public final class HelperOutputReader implements Runnable {
    /**
     * Set by the constructor used, not passed in: 1 for the (helper, process, endpoint, token)
     * order, 0 for (helper, endpoint, process, token).
     */
    public final int kind;
    public final BypassPlugin helper;
    public final Process process;
    public final String endpoint;
    public final String token;

    public HelperOutputReader(BypassPlugin bypassPlugin, Process process, String endpoint, String token) {
        this.kind = 1;
        this.helper = bypassPlugin;
        this.process = process;
        this.endpoint = endpoint;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BypassPlugin helper = this.helper;
                String endpoint = this.endpoint;
                Process process = this.process;
                String token = this.token;
                Object runCatching;
                try {
                    InputStream inputStream = process.getInputStream();
                    // The line iterator pulls from this buffered reader until the process closes
                    // its output, so this loop occupies the thread for the helper's whole
                    // lifetime.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Encodings.DEFAULT), 8192);
                    try {
                        for (Iterator iterator = ReaderUtils.lines(reader).iterator(); iterator.hasNext();) {
                            String line = (String) iterator.next();
                            Log.i("Enduro/Whitelist", line);
                            helper.log(line);
                            // The connected marker anywhere in a line moves the helper to ready
                            // and clears detail; continue skips the error test for that line.
                            if (StringUtils.contains(line, "[INFO] upstream connected", false)) {
                                helper.state = "ready";
                                helper.detail = null;
                                helper.pushState();
                                continue;
                            }
                            // Only lines containing [ERROR] or fatal fall through; a line with
                            // fatal sets error with detail taken from the token field, and a later
                            // connected line can set ready again.
                            if (!StringUtils.contains(line, "[ERROR]", false) && !StringUtils.contains(line, "fatal", false)) {
                                continue;
                            }
                            helper.state = "error";
                            helper.detail = token;
                            helper.pushState();
                        }
                    } catch (Throwable e) {
                        // Close the reader, keeping the original failure as the one rethrown
                        CloseHelper.closeWithCause(reader, e);
                        throw e;
                    }
                    // Reached only on a normal end of stream; the catch above closes the reader on
                    // failure, so it is closed once on either path.
                    reader.close();
                    runCatching = UnitValue.INSTANCE;
                } catch (Throwable e) {
                    runCatching = FailureWrapper.wrap(e);
                }
                final Throwable failure = ResultCheck.exceptionOf(runCatching);
                if (failure != null) {
                    Log.i("Enduro/Whitelist", "чтение вывода помощника завершено: " + failure.getMessage());
                }
                // If the stream ends while the helper is, say, ready, it is marked error with
                // detail from the endpoint field; a helper already idle or in error is left as it
                // is.
                // So is a helper whose process was stopped or replaced.
                if (helper.process == process && !Checks.areEqual(helper.state, "idle") && !Checks.areEqual(helper.state, "error")) {
                    helper.state = "error";
                    helper.detail = endpoint;
                    helper.pushState();
                }
                return;
            }
            default: {
                BypassPlugin helper = this.helper;
                Process process = this.process;
                String endpoint = this.endpoint;
                String token = this.token;
                Object runCatching;
                try {
                    InputStream inputStream = process.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Encodings.DEFAULT), 8192);
                    try {
                        for (Iterator iterator = ReaderUtils.lines(reader).iterator(); iterator.hasNext();) {
                            String line = (String) iterator.next();
                            Log.i("Enduro/Whitelist", line);
                            helper.log(line);
                            // Exact match only: the endpoint and token go to onRelayReady, which
                            // this loop leaves to decide the state.
                            if (line.equals("STATUS:READY")) {
                                helper.onRelayReady(endpoint, token);
                                continue;
                            }
                            if (PrefixUtils.startsWith(line, "RESOLVE:")) {
                                // For a line "RESOLVE: host.example" the text after the prefix is
                                // trimmed and handleResolve receives "host.example".
                                helper.handleResolve(StringUtils.trim(StringUtils.substringAfter(line, "RESOLVE:")).toString());
                                continue;
                            }
                            if (line.equals("STATUS:TUNNEL_CONNECTED")) {
                                helper.state = "ready";
                                helper.detail = null;
                                helper.pushState();
                                continue;
                            }
                            // For "STATUS:ERROR:timeout" detail becomes "timeout"; the rest of the
                            // line is kept without trimming.
                            if (PrefixUtils.startsWith(line, "STATUS:ERROR:")) {
                                helper.state = "error";
                                helper.detail = StringUtils.substringAfter(line, "STATUS:ERROR:");
                                helper.pushState();
                            }
                        }
                    } catch (Throwable e) {
                        // Close the reader, keeping the original failure as the one rethrown
                        CloseHelper.closeWithCause(reader, e);
                        throw e;
                    }
                    reader.close();
                    runCatching = UnitValue.INSTANCE;
                } catch (Throwable e) {
                    runCatching = FailureWrapper.wrap(e);
                }
                final Throwable failure = ResultCheck.exceptionOf(runCatching);
                if (failure != null) {
                    Log.i("Enduro/Whitelist", "чтение вывода помощника завершено: " + failure.getMessage());
                }
                // The same end-of-output check as kind 0, but with a fixed detail text instead of
                // a field value.
                if (helper.process == process && !Checks.areEqual(helper.state, "idle") && !Checks.areEqual(helper.state, "error")) {
                    helper.state = "error";
                    helper.detail = "Whitelist relay stopped";
                    helper.pushState();
                }
                return;
            }
        }
    }

    /**
     * Selects kind 0; callers wanting the STATUS parser must use the other argument order.
     */
    public HelperOutputReader(BypassPlugin bypassPlugin, String endpoint, Process process, String token) {
        this.kind = 0;
        this.helper = bypassPlugin;
        this.endpoint = endpoint;
        this.process = process;
        this.token = token;
    }
}
