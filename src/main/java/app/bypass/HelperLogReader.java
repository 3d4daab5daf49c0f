/*
 * Drains a helper process's output on the thread that runs it, logging and appending every line to
 * the helper, and for two of its three kinds turns marker lines into state changes published with
 * pushState. Kind 0 treats the upstream-connected marker as ready and any line with [ERROR] or
 * fatal as error. Kind 1 treats a line holding both of its start markers as ready and one with
 * Failed to start as error, and other kinds only record lines. When the stream ends or reading
 * throws, the reader is closed, the end is logged and a helper that is neither idle nor in error
 * is set to error with a fixed text for that kind.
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

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * Reads a helper process's log output. {@code kind} 0 watches the Yandex transport,
 * 1 watches the xray helper, any other value only forwards the obfuscator's log lines.
 */
public final class HelperLogReader implements Runnable {
    /**
     * Decides how lines are read and which detail text is used when output ends; for example 2
     * only records lines.
     */
    public final int kind;
    public final BypassPlugin helper;
    public final Process process;

    public HelperLogReader(BypassPlugin bypassPlugin, Process process, int kind) {
        this.kind = kind;
        this.helper = bypassPlugin;
        this.process = process;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BypassPlugin helper = this.helper;
                Process process = this.process;
                Object runCatching;
                try {
                    InputStream inputStream = process.getInputStream();
                    // The iterator keeps reading from this reader until the process closes its
                    // output, so run does not return while the helper is running.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Encodings.DEFAULT), 8192);
                    try {
                        for (Iterator iterator = ReaderUtils.lines(reader).iterator(); iterator.hasNext();) {
                            String line = (String) iterator.next();
                            Log.i("Enduro/Whitelist", line);
                            helper.log(line);
                            // The same matching as HelperOutputReader kind 0, except that an error
                            // line gets a fixed detail text instead of a field value.
                            if (StringUtils.contains(line, "[INFO] upstream connected", false)) {
                                helper.state = "ready";
                                helper.detail = null;
                                helper.pushState();
                                continue;
                            }
                            // The ready branch continues, so a line holding both the connected
                            // marker and fatal counts as ready, not error.
                            if (!StringUtils.contains(line, "[ERROR]", false) && !StringUtils.contains(line, "fatal", false)) {
                                continue;
                            }
                            helper.state = "error";
                            helper.detail = "Yandex transport failed to connect";
                            helper.pushState();
                        }
                    } catch (Throwable e) {
                        // Close the reader, keeping the original failure as the one rethrown
                        CloseHelper.closeWithCause(reader, e);
                        throw e;
                    }
                    // Reached only on a normal end; the catch above closes the reader on failure,
                    // so it is closed once either way.
                    reader.close();
                    runCatching = UnitValue.INSTANCE;
                } catch (Throwable e) {
                    runCatching = FailureWrapper.wrap(e);
                }
                // A read failure is only logged at info level and never reaches the callback; the
                // state check below is what reports the stop.
                Throwable failure = ResultCheck.exceptionOf(runCatching);
                if (failure != null) {
                    Log.i("Enduro/Whitelist", "чтение вывода помощника завершено: " + failure.getMessage());
                }
                // Runs after both a normal end and a read failure, so any exit of a helper that
                // had not reached idle or error, including one that was ready, ends as error.
                // A process that was stopped or replaced is no longer the helper's: left alone.
                if (helper.process == process && !Checks.areEqual(helper.state, "idle") && !Checks.areEqual(helper.state, "error")) {
                    helper.state = "error";
                    helper.detail = "Yandex helper stopped";
                    helper.pushState();
                }
                return;
            }
            case 1: {
                BypassPlugin helper = this.helper;
                Process process = this.process;
                Object runCatching;
                try {
                    InputStream inputStream = process.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Encodings.DEFAULT), 8192);
                    try {
                        for (Iterator iterator = ReaderUtils.lines(reader).iterator(); iterator.hasNext();) {
                            String line = (String) iterator.next();
                            Log.i("Enduro/Whitelist", line);
                            helper.log(line);
                            // Both substrings must occur in the same line, and the leading space
                            // in " started" means a word such as "restarted" does not match.
                            if (StringUtils.contains(line, "Xray", false) && StringUtils.contains(line, " started", false)) {
                                helper.state = "ready";
                                helper.detail = null;
                                helper.pushState();
                                continue;
                            }
                            // No continue follows, but this is the last test in the loop body, so
                            // each line still changes state at most once.
                            if (StringUtils.contains(line, "Failed to start", false)) {
                                helper.state = "error";
                                helper.detail = "Помощник обхода не запустился";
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
                Throwable failure = ResultCheck.exceptionOf(runCatching);
                if (failure != null) {
                    Log.i("Enduro/Whitelist", "чтение вывода помощника завершено: " + failure.getMessage());
                }
                // The helper can reach error twice: once from a Failed to start line, and the
                // check below then leaves that first detail in place.
                if (helper.process == process && !Checks.areEqual(helper.state, "idle") && !Checks.areEqual(helper.state, "error")) {
                    helper.state = "error";
                    helper.detail = "Помощник обхода остановился";
                    helper.pushState();
                }
                return;
            }
            // No state changes while reading; the helper moves to error only when output ends and
            // it was neither idle nor in error.
            // A stopped or replaced process is no longer the helper's and changes nothing.
            default: {
                BypassPlugin helper = this.helper;
                Process process = this.process;
                Object runCatching;
                try {
                    InputStream inputStream = process.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Encodings.DEFAULT), 8192);
                    try {
                        for (Iterator iterator = ReaderUtils.lines(reader).iterator(); iterator.hasNext();) {
                            String line = (String) iterator.next();
                            Log.i("Enduro/Whitelist", line);
                            helper.log(line);
                        }
                    } catch (Throwable e) {
                        // Close the reader, keeping the original failure as the one rethrown
                        CloseHelper.closeWithCause(reader, e);
                        throw e;
                    }
                    // Paired with the close in the catch above, so the reader is closed exactly
                    // once on either path.
                    reader.close();
                    runCatching = UnitValue.INSTANCE;
                } catch (Throwable e) {
                    runCatching = FailureWrapper.wrap(e);
                }
                Throwable failure = ResultCheck.exceptionOf(runCatching);
                if (failure != null) {
                    Log.i("Enduro/Whitelist", "чтение вывода помощника завершено: " + failure.getMessage());
                }
                if (helper.process == process && !Checks.areEqual(helper.state, "idle") && !Checks.areEqual(helper.state, "error")) {
                    helper.state = "error";
                    helper.detail = "Обфускатор остановился";
                    helper.pushState();
                }
                return;
            }
        }
    }
}
