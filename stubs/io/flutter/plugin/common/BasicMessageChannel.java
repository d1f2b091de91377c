// Stand-in for the Flutter engine: a named channel on which the platform sends messages to Dart.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, StandardMessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    /** The Dart side of this stand-in only reads what is sent, so the handler is never called. */
    public void setMessageHandler(MessageHandler<T> handler) {
    }

    public void send(T message) {
        messenger.send(name, message);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
