// Stand-in for the Flutter engine: the messenger between the platform and the Dart side, played in memory
// with no encoding. The Dart side calls methods by channel name and reads what was sent to it.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new HashMap<>();
    private final Map<String, List<Object>> messages = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodCallHandlers.remove(channel);
        } else {
            methodCallHandlers.put(channel, handler);
        }
    }

    void send(String channel, Object message) {
        messages(channel).add(message);
    }

    /** Dart's invokeMethod: returns what the handler answered, and fails as Dart does when none is set. */
    public Object invokeMethod(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = methodCallHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("MissingPluginException: no implementation found for method "
                    + method + " on channel " + channel);
        }
        Object[] answer = new Object[1];
        handler.onMethodCall(new MethodCall(method, arguments), result -> answer[0] = result);
        return answer[0];
    }

    /** The messages sent to Dart on a channel, oldest first. */
    public List<Object> messages(String channel) {
        return messages.computeIfAbsent(channel, name -> new ArrayList<>());
    }
}
