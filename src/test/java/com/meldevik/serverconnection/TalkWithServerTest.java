/*
 * Drives TalkWithServer through a hand-made factory. The connection it returns appends every sent
 * frame to written and logs "link closed" when disconnected. The callbacks that TalkWithServer
 * hands in are kept in link, so a test can feed bytes or a failure as if they came from the
 * server. Frames in both directions begin with a four-byte big-endian length covering the rest of
 * the frame, then a four-byte request id. Listener calls and disconnect notices all land in the
 * one events list, so one comparison checks their order.
 */
package com.meldevik.serverconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * TalkWithServer over a connection that the test drives by hand: the frames it writes, how it
 * cuts the incoming byte stream into replies and hands each to its listener, and what a
 * disconnect does to the listeners still waiting.
 */
public class TalkWithServerTest {

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private IConnectionCallbacks link;
    /**
     * The link, the disconnect listener and every recorder append here, so its order is the order
     * of all those calls.
     */
    private final List<String> events = new ArrayList<String>();
    private TalkWithServer talk;

    @Before
    public void connect() {
        talk = new TalkWithServer(new IConnectionFactory() {
            public IConnection createConnection(IConnectionCallbacks callbacks) {
                // Kept so tests can push incoming bytes and link failures into TalkWithServer.
                link = callbacks;
                return new IConnection() {
                    public void send(byte[] data) {
                        written.write(data, 0, data.length);
                    }

                    public void disconnect() {
                        events.add("link closed");
                    }
                };
            }

            public boolean usesHTTP() {
                return false;
            }

            public boolean usesSocks() {
                return false;
            }
        }, new TalkWithServer.IListener() {
            public void onDisconnected(String message) {
                events.add("onDisconnected");
            }

            public void onAutoRetry(String message) {
            }

            public void onMessagePreview(TalkWithServer.PreviewArgs args) {
            }
        });
        talk.connect();
    }

    /** A listener that records "clientId=body" (body null shown as null). */
    private TalkWithServer.IResponseListener recorder(final String name) {
        return new TalkWithServer.IResponseListener() {
            public void onResponse(byte[] body, Object clientId) {
                events.add(name + ":" + clientId + "="
                        + (null == body ? null : new String(body, StandardCharsets.UTF_8)));
            }
        };
    }

    private static byte[] reply(int id, String body) {
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        // The length counts the id and the body but not itself. For the body "late" it is 8,
        // followed by the id and 4 bytes of text, 12 bytes in all.
        return ByteBuffer.allocate(8 + text.length).putInt(4 + text.length).putInt(id).put(text)
                .array();
    }

    /** The ids of the request frames written so far. */
    private List<Integer> sentIds() {
        ByteBuffer in = ByteBuffer.wrap(written.toByteArray());
        List<Integer> result = new ArrayList<Integer>();
        while (in.hasRemaining()) {
            int length = in.getInt();
            // The id is read without moving past it; skipping length bytes from there lands on the
            // next frame, because the length counts from the id onward.
            result.add(in.getInt(in.position()));
            in.position(in.position() + length);
        }
        return result;
    }

    @Test
    public void requestFrameCarriesIdCountAndEachPairWithItsLength() {
        Map<String, byte[]> message = TalkWithServer.createMessage(new Object[] {
            "command", "ping", "n", 12, "\u00e9", "x" });
        talk.sendMessage(message);
        // The frame totals 53 bytes. The first 12 are length, id and pair count. Next come 4+7 and
        // 4+4 for command and ping, 4+1 and 4+2 for n and 12, and 4+2 and 4+1 for é and x. The
        // length field holds 49.
        ByteBuffer expected = ByteBuffer.allocate(4 + 8 + 8 + 7 + 4 + 8 + 1 + 2 + 8 + 2 + 1);
        // The one-argument send writes id 0, and 3 is the number of key-value pairs.
        expected.putInt(expected.capacity() - 4).putInt(0).putInt(3);
        expected.putInt(7).put("command".getBytes()).putInt(4).put("ping".getBytes());
        // The integer 12 is sent as its decimal text.
        expected.putInt(1).put("n".getBytes()).putInt(2).put("12".getBytes());
        // The é is sent as two UTF-8 bytes, so its length field is 2, not the one char of the Java
        // string.
        expected.putInt(2).put(new byte[] { (byte) 0xC3, (byte) 0xA9 }).putInt(1).put((byte) 'x');
        assertArrayEquals(expected.array(), written.toByteArray());
    }

    @Test
    public void repliesSplitOrJoinedInTheStreamReachTheListenerOfTheirOwnRequest() {
        talk.sendMessage(TalkWithServer.createMessage("command", "a"), recorder("a"), false, "A");
        talk.sendMessage(TalkWithServer.createMessage("command", "b"), recorder("b"), false, "B");
        // TalkWithServer picks the request ids itself, so they are read back from the written
        // frames.
        List<Integer> ids = sentIds();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(reply(ids.get(1), "<API>b</API>"));
        stream.writeBytes(reply(ids.get(0), "<API>a</API>"));
        // This second reply goes to the first request, whose non-streaming listener has already
        // been answered, so it must reach no one.
        stream.writeBytes(reply(ids.get(0), "late"));
        byte[] all = stream.toByteArray();
        // The first reply's length is cut in half; the second and third come in one piece.
        link.onData(Arrays.copyOfRange(all, 0, 2));
        // The first reply is 20 bytes long (8 of header and 12 of text), so bytes 2 to 10 stop
        // inside its body. A partial frame must be held across three calls.
        link.onData(Arrays.copyOfRange(all, 2, 10));
        // This slice finishes the first reply and carries the next two whole, so one call must
        // yield several replies.
        link.onData(Arrays.copyOfRange(all, 10, all.length));
        // Replies come in stream order, b before a, each to its own request's listener with its
        // own client id.
        assertEquals(Arrays.asList("b:B=<API>b</API>", "a:A=<API>a</API>"), events);
    }

    @Test
    public void streamingListenerGetsEveryMessageAndDisconnectAnswersEachWaitingListenerOnce() {
        // The true argument marks the listener as streaming, so it stays registered after each
        // reply.
        talk.sendMessage(TalkWithServer.createMessage("command", "listen"), recorder("s"), true, 7);
        talk.sendMessage(TalkWithServer.createMessage("command", "once"), recorder("o"), false, 8);
        int streamId = sentIds().get(0);
        link.onData(reply(streamId, "1"));
        // An empty body still counts as a message and is passed on as an empty string, not as
        // null.
        link.onData(reply(streamId, ""));
        talk.disconnect();
        // The second disconnect adds no events, since the expected list holds one "link closed"
        // and one "onDisconnected".
        talk.disconnect();
        // A send made after the disconnect answers its listener at once with null.
        talk.sendMessage(TalkWithServer.createMessage("command", "after"), recorder("x"), false, 9);
        assertEquals(TalkWithServer.Status.scsDisconnected, talk.getStatus());
        // Data already received comes first. Then the link closes and onDisconnected is called.
        // Then each waiting listener, streaming or not, gets one null, and the late send gets its
        // null last.
        assertEquals(Arrays.asList("s:7=1", "s:7=", "link closed", "onDisconnected",
                "o:8=null", "s:7=null", "x:9=null"), sortedWaiting(events));
    }

    /** The null answers of one disconnect come in no set order; sort just those two. */
    private static List<String> sortedWaiting(List<String> events) {
        List<String> result = new ArrayList<String>(events);
        // Indices 4 and 5 are the two nulls from the disconnect, and sorting puts "o:8" before
        // "s:7" as the expected list has them.
        result.subList(4, 6).sort(null);
        return result;
    }

    @Test
    public void linkFailureEndsTheConversation() {
        talk.sendMessage(TalkWithServer.createMessage("command", "a"), recorder("a"), false, "A");
        // A failure reported by the link closes it and notifies, just as a requested disconnect
        // does.
        link.onDisconnected("lost");
        // Bytes that arrive after the failure reach no listener.
        link.onData(reply(sentIds().get(0), "too late"));
        assertEquals(Arrays.asList("link closed", "onDisconnected", "a:A=null"), events);
    }
}
