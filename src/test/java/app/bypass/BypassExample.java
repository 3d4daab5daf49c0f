/*
 * The start: plays the Flutter engine under Robolectric as the Android host. It attaches BypassPlugin
 * with stubs/helpers as the app's native helpers, runs the calls of the file given by -Dcalls= in
 * order (a line each: the method, then its arguments as JSON), prints each state push and reply as
 * it arrives, lets the states settle after each reply, then detaches.
 *   mvn -q test -Dtest=BypassExample -Dcalls=src/test/java/app/bypass/session.calls
 */
package app.bypass;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BypassExample {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost().attach();
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (!call[0].isEmpty()) {
                host.call(call[0], call.length > 1 ? map(new JSONObject(call[1])) : null);
                host.settle();
            }
        }
        host.detach();
    }

    private static Map<String, Object> map(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = json.get(key);
            map.put(key, value instanceof JSONObject ? map((JSONObject) value) : value);
        }
        return map;
    }
}
