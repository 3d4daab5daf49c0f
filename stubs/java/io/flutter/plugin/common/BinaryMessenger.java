/*
 * Stand-in for the Flutter engine's messenger between the app's Dart code and the plugin: the host's
 * part implements it. MethodChannel registers its handler here under the channel's name and hands
 * its calls to the app here.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, String method, Object arguments);
}
