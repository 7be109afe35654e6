/*
 * Stand-in for the relay server, which can't be had here: a small working relay on OkHttp's
 * MockWebServer, listening on 127.0.0.1. Devices connect a WebSocket to /ws/room/<roomId>; each
 * CLIPBOARD_PUSH is forwarded to the room's other connections as CLIPBOARD_BROADCAST with the same
 * roomId, metadata and encrypted pack. Start: mvn -q exec:java -Dexec.mainClass=relay.RelayStub
 * -Dexec.classpathScope=test -Dexec.args=PORT
 */
package relay;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public class RelayStub implements Closeable {

    private static final String ROOM_PATH = "/ws/room/";

    private final MockWebServer server = new MockWebServer();
    private final ConcurrentHashMap<String, Set<WebSocket>> rooms = new ConcurrentHashMap<>();

    /** What the relay has seen, in order: "OPEN <path>", "<path> <message>" and "CLOSED <path>". */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    public RelayStub(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path == null || !path.startsWith(ROOM_PATH)) {
                    return new MockResponse().setResponseCode(404);
                }
                Set<WebSocket> room = rooms.computeIfAbsent(path.substring(ROOM_PATH.length()), k -> ConcurrentHashMap.newKeySet());
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket socket, Response response) {
                        room.add(socket);
                        events.add("OPEN " + path);
                    }

                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        events.add(path + " " + text);
                        try {
                            JSONObject msg = new JSONObject(text);
                            if (!"CLIPBOARD_PUSH".equals(msg.optString("type"))) return;
                            JSONObject broadcast = new JSONObject()
                                    .put("type", "CLIPBOARD_BROADCAST")
                                    .put("roomId", msg.opt("roomId"))
                                    .put("metadata", msg.opt("metadata"))
                                    .put("encrypted", msg.opt("encrypted"));
                            for (WebSocket other : room) {
                                if (other != socket) other.send(broadcast.toString());
                            }
                        } catch (Exception e) {
                            System.err.println("Relay dropped a message: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onClosing(WebSocket socket, int code, String reason) {
                        socket.close(code, null);
                    }

                    @Override
                    public void onClosed(WebSocket socket, int code, String reason) {
                        room.remove(socket);
                        events.add("CLOSED " + path);
                    }

                    @Override
                    public void onFailure(WebSocket socket, Throwable t, Response response) {
                        room.remove(socket);
                        events.add("CLOSED " + path);
                    }
                });
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        RelayStub relay = new RelayStub(Integer.parseInt(args[0]));
        System.out.println("Relay stub listening on " + relay.url());
        while (true) {
            System.out.println(relay.events.take());
        }
    }
}
