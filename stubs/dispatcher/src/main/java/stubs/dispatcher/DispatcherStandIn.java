package stubs.dispatcher;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

/**
 * Stand-in for the dispatcher server of the desktop client (the real server can't be had here): a
 * Spring Boot program with Spring's simple STOMP broker over plain WebSocket (no SockJS) at
 * /message, where the client connects, announces and subscribes its session (/ws/client/&lt;id&gt;)
 * and sends its signed replies to /app/ws/exchange/... ({@link ClientSessions}).
 *
 * <p>{@code DispatcherStandIn <port>} serves on that port of this machine, beside the STOMP
 * endpoint, the HTTP calls that hand it a signing request and read the replies back
 * ({@link ClientSessions}).
 */
@SpringBootApplication
@EnableWebSocketMessageBroker
public class DispatcherStandIn implements WebSocketMessageBrokerConfigurer {

    /** The session attribute that keeps the headers of the client's WebSocket handshake. */
    static final String HANDSHAKE_HEADERS = "handshakeHeaders";

    /** The largest message taken: a reply with the client's largest file (20 MiB) and its signature. */
    private static final int MESSAGE_SIZE_LIMIT = 64 * 1024 * 1024;

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: DispatcherStandIn <port>");
            System.exit(2);
        }
        SpringApplication.run(DispatcherStandIn.class, "--server.port=" + args[0]);
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/message").setAllowedOrigins("*").addInterceptors(new HandshakeInterceptor() {
            @Override
            public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                           WebSocketHandler handler, Map<String, Object> attributes) {
                attributes.put(HANDSHAKE_HEADERS, request.getHeaders());
                return true;
            }

            @Override
            public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                       WebSocketHandler handler, Exception exception) {
            }
        });
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        config.setApplicationDestinationPrefixes("/app");
        config.enableSimpleBroker(ClientSessions.CLIENT_DESTINATION);
    }

    @Override
    public void configureWebSocketTransport(WebSocketTransportRegistration registry) {
        registry.setMessageSizeLimit(MESSAGE_SIZE_LIMIT).setSendBufferSizeLimit(MESSAGE_SIZE_LIMIT);
    }

    /** The servlet container's WebSocket takes whole messages of that size too. */
    @Bean
    public ServletServerContainerFactoryBean webSocketContainer() {
        ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
        container.setMaxTextMessageBufferSize(MESSAGE_SIZE_LIMIT);
        return container;
    }
}
