/*
 * The Flutter engine's part, as the example and the tests play it under Robolectric: points the
 * app's nativeLibraryDir at stubs/helpers, attaches BypassPlugin through the stand-in binding, calls
 * its methods as the app's Dart code would, and runs the main looper while it waits, so that replies
 * and state pushes posted there arrive. Each state push and reply is printed as it arrives.
 */
package app.bypass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

final class AppHost {
    /** A call's answer: code is null on success, "notImplemented" when the method is unknown. */
    record Reply(String code, String message, Object value) {
    }

    final BypassPlugin plugin = new BypassPlugin();
    final List<Map<String, Object>> states = new CopyOnWriteArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    MethodChannel.MethodCallHandler handler;
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app,
        new BinaryMessenger() {
            @Override
            public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler callHandler) {
                handler = callHandler;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void invokeMethod(String channel, String method, Object arguments) {
                System.out.println("   " + method + ": " + arguments);
                states.add((Map<String, Object>) arguments);
            }
        });

    AppHost attach() {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/helpers").getAbsolutePath();
        plugin.onAttachedToEngine(binding);
        return this;
    }

    void detach() {
        plugin.onDetachedFromEngine(binding);
    }

    Reply call(String method, Map<String, Object> arguments) {
        System.out.println("-> " + method + (arguments == null ? "" : " " + arguments));
        AtomicReference<Reply> reply = new AtomicReference<>();
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                answer(new Reply(null, null, value));
            }

            @Override
            public void error(String code, String message, Object details) {
                answer(new Reply(code, message, details));
            }

            @Override
            public void notImplemented() {
                answer(new Reply("notImplemented", null, null));
            }

            private void answer(Reply answer) {
                System.out.println("<- " + method + ": " + answer);
                reply.set(answer);
            }
        });
        assertTrue("no reply to " + method, runUntil(() -> reply.get() != null, 60_000));
        return reply.get();
    }

    /** Runs the main looper until the state pushes have been quiet for a second. */
    void settle() {
        int seen;
        do {
            seen = states.size();
            runUntil(() -> false, 1000);
        } while (states.size() != seen);
    }

    /** Runs the main looper until the last pushed state is the one given. */
    Map<String, Object> awaitState(String state) {
        assertTrue("state never " + state + ": " + states,
            runUntil(() -> !states.isEmpty() && state.equals(last().get("state")), 20_000));
        return last();
    }

    Map<String, Object> last() {
        return states.get(states.size() - 1);
    }

    boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
