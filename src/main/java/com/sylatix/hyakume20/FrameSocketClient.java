/*
 * Handles a relay server's WebSocket traffic. A text message starting with START sets the stream's
 * start flag, and every binary message except the keep-alive payload is copied out and passed to
 * decodeFrame. setFrameStream must be called before connecting, because both handlers use the
 * stream without a null check.
 */
package com.sylatix.hyakume20;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * WebSocket client of a relay server: the H.264 frames it sends go to the RtspStreamer's decoder.
 */
public class FrameSocketClient extends WebSocketClient {

    /** The relay server's keep-alive message, no frame */
    private static final byte[] keepAlivePayload = "1337DEADBEEFC001".getBytes();

    private RtspStreamer frameStream;

    public FrameSocketClient(URI serverUri) {
        super(serverUri);
        // a ping every 2 s: the relay server closes a socket that is silent for 5 s
        setConnectionLostTimeout(2);
    }

    public void setFrameStream(RtspStreamer stream) {
        frameStream = stream;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        if (message.startsWith("START")) {
            frameStream.setStartFrame(true);
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        // Copies only the remaining bytes, since the buffer may be a view into a larger one, and
        // hands that copy on as the frame.
        byte[] frame = new byte[bytes.remaining()];
        bytes.get(frame);
        if (!Arrays.equals(frame, keepAlivePayload)) {
            frameStream.decodeFrame(frame);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
