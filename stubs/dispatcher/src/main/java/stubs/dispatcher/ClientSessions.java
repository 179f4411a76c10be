/*
 * A subscription to a client destination registers the session, with its handshake headers decoded
 * from Base64 and the public-key hash taken as it stands; a disconnect removes the session by its
 * id. Each push goes to every client registered at that moment. Replies are only ever appended, so
 * GET /replies returns every reply received so far. The compressed body is a zlib stream, built by
 * draining the Deflater in 8 KB steps until it reports finished.
 */
package stubs.dispatcher;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;

import org.springframework.context.event.EventListener;
import org.springframework.http.HttpHeaders;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;
import org.springframework.web.socket.messaging.SessionSubscribeEvent;

/**
 * Stand-in for the dispatcher's exchange with its desktop clients: the client sessions that have
 * subscribed to /ws/client/&lt;id&gt; (with the user and certificate of their handshake headers),
 * the signing requests pushed to them, and the replies they send to /app/ws/exchange/....
 *
 * <p>Over HTTP: POST /request with a request of the client's SignDataInfo JSON (fields dataId,
 * groupId, description, dataToSign and the dataList items' dataToSign in Base64, type FORM,
 * FORM_BATCH, FILE or FILE_HASH, attached, signatureType, signatureTimeStamp, contentTimeStamp)
 * pushes it, zlib-compressed, to every registered client; POST /close pushes NEED_CLOSE; GET
 * /sessions lists the registered clients and GET /replies the replies in the order they came.
 */
@RestController
public class ClientSessions {

    static final String CLIENT_DESTINATION = "/ws/client/";

    private final SimpMessagingTemplate broker;
    /** The registered clients by the server's STOMP session id. */
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final List<Reply> replies = new CopyOnWriteArrayList<>();

    public ClientSessions(SimpMessagingTemplate broker) {
        this.broker = broker;
    }

    /** A client's session: the id it subscribed with, and the user and certificate it connected with. */
    public record Client(String id, String userId, String certificateOwner, String certificateIssuer,
                         String publicKeyHash) {
    }

    /** A reply as the client sent it: where (form/, form/batch/, file/ or hash/ and its id) and what. */
    public record Reply(String destination, JsonNode signDataInfo) {
    }

    /** What a client takes from its destination: a compressed request, or a control message. */
    public record Push(byte[] data, String message) {
    }

    @EventListener
    public void subscribed(SessionSubscribeEvent event) {
        SimpMessageHeaderAccessor headers = SimpMessageHeaderAccessor.wrap(event.getMessage());
        String destination = headers.getDestination();
        if (destination != null && destination.startsWith(CLIENT_DESTINATION)) {
            HttpHeaders handshake = (HttpHeaders) headers.getSessionAttributes().get(DispatcherStandIn.HANDSHAKE_HEADERS);
            clients.put(headers.getSessionId(), new Client(destination.substring(CLIENT_DESTINATION.length()),
                    decoded(handshake, "Session-name"), decoded(handshake, "Certificate-owner"),
                    decoded(handshake, "Certificate-issuer"), handshake.getFirst("Public-key-hash")));
        }
    }

    @EventListener
    public void disconnected(SessionDisconnectEvent event) {
        clients.remove(event.getSessionId());
    }

    @MessageMapping("/ws/exchange/**")
    public void reply(@Header(SimpMessageHeaderAccessor.DESTINATION_HEADER) String destination, JsonNode signDataInfo) {
        replies.add(new Reply(destination, signDataInfo));
    }

    /** Answers the ids of the clients the request went to. */
    @PostMapping("/request")
    public List<String> request(@RequestBody byte[] signDataInfo) {
        return push(new Push(compressed(signDataInfo), null));
    }

    @PostMapping("/close")
    public List<String> close() {
        return push(new Push(null, "NEED_CLOSE"));
    }

    @GetMapping("/sessions")
    public Collection<Client> sessions() {
        return clients.values();
    }

    @GetMapping("/replies")
    public List<Reply> replies() {
        return replies;
    }

    private List<String> push(Push push) {
        List<String> ids = new ArrayList<>();
        for (Client client : clients.values()) {
            broker.convertAndSend(CLIENT_DESTINATION + client.id(), push);
            ids.add(client.id());
        }
        return ids;
    }

    private static String decoded(HttpHeaders headers, String name) {
        String value = headers.getFirst(name);
        return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private static byte[] compressed(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
