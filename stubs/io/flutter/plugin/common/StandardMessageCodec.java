// Stand-in for the Flutter engine: the message codec. Messages stay objects in memory, so it encodes nothing.
package io.flutter.plugin.common;

public class StandardMessageCodec {
}
