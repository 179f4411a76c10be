/*
 * Keeps one STOMP-over-WebSocket session to the dispatcher and signs the requests it pushes.
 * connect stores the session info and token, sends them as HTTP and STOMP headers, and blocks
 * until the session is up. The inner handler then subscribes to a per-session destination and
 * starts ProcessedInfoSendService on a shared executor. Each incoming frame is decompressed,
 * parsed into SignDataInfo and routed by type to StompSessionFileSender, with tray messages and a
 * spinner around the work. Lost connections are retried up to five times unless disconnect() has
 * set isUserExit; close requests and exhausted retries go to the registered disconnect listener.
 * Listeners should be registered before connecting to receive these events.
 */
package com.jalrero.cloud.barscryptor.client.websocket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrero.cloud.barscryptor.client.config.properties.DispatcherProperties;
import com.jalrero.cloud.barscryptor.client.domain.Message;
import com.jalrero.cloud.barscryptor.client.domain.SessionInfo;
import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;
import com.jalrero.cloud.barscryptor.client.dto.enums.SpinnerStates;
import com.jalrero.cloud.barscryptor.client.event.CustomEventPublisher;
import com.jalrero.cloud.barscryptor.client.service.LocalizationService;
import com.jalrero.cloud.barscryptor.client.service.StompSessionFileSender;
import com.jalrero.cloud.barscryptor.client.service.impl.ProcessedInfoSendService;
import com.jalrero.cloud.barscryptor.client.ui.config.StageManager;
import com.jalrero.cloud.barscryptor.client.utils.ByteUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.websocket.api.CloseException;
import org.springframework.context.annotation.Lazy;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.ConnectionLostException;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.jetty.JettyWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * класс WebSocketClient для работы с Dispatcher по Stomp протоколу
 *
 */

@Slf4j
@Component
public class WebSocketClient {
    /**
     * Header name read in handleFrame; a value containing BROKER_NOT_AVAILABLE, compared in lower
     * case, drops the session.
     */
    public static final String MESSAGE = "message";
    public static final String BROKER_NOT_AVAILABLE = "broker not available";

    /**
     * Texts handed to the disconnect listener for the NEED_CLOSE and USER_CONNECTED close
     * requests.
     */
    private final String SESSION_CLOSED = "З'єднання було розірвано";
    private final String USER_ALREADY_CONNECTED = "Користувач вже підключений";
    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes, the largest inbound STOMP message the client accepts.
     */
    private static final Integer MAX_TEXT_MESSAGE_BUFFER_SIZE = 25 * 1024 * 1024;
    /**
     * Receipt time limit in milliseconds: 60 * 1000 = 60,000 ms.
     */
    private static final Integer TIME_LIMIT = 60 * 1000; // 60 sec
    /**
     * reconnect gives up once reconnectionCount reaches this value, so at most five failed
     * attempts in a row are made.
     */
    private static final int RECONNECTS = 5;

    /**
     * Static and single-threaded, so every instance shares it and service tasks submitted on each
     * new connection run one after another.
     */
    public static ExecutorService sendServiceExecutor = Executors.newSingleThreadExecutor();

    private final DispatcherProperties properties;
    private final StompSessionFileSender stompSessionFileSender;
    private final ProcessedInfoSendService sendService;
    private final WebSocketStompClient stompClient;
    private final StageManager stageManager;

    private StompSession.Subscription subscription;
    private StompSession stompSession;
    private SessionInfo sessionInfo;
    private String token;

    /**
     * Counts consecutive failed reconnect attempts; afterConnected resets it to 0.
     */
    private int reconnectionCount = 0;
    private final CustomEventPublisher customEventPublisher;

    private LocalizationService localizationService;

    /**
     * Receives the reason text whenever closeProcessing runs; only one listener is kept.
     */
    private Consumer<String> socketDisconnectingListener;

    private Consumer<SpinnerStates> spinnerListener;

    /**
     * Set true by disconnect() and false by connect(); while true, reconnect and
     * handleTransportError do nothing.
     */
    @Getter
    public AtomicBoolean isUserExit = new AtomicBoolean(false);
    /**
     * конструктор клиента для соединения с сервером по Stomp протоколу
     * @param dispatcherProperties {@link DispatcherProperties}
     * @param stompSessionFileSender {@link StompSessionFileSender}
     * @param stageManager {@link StageManager}
     */

    public WebSocketClient(DispatcherProperties dispatcherProperties,
                           @Lazy StompSessionFileSender stompSessionFileSender,
                           @Lazy StageManager stageManager,
                           CustomEventPublisher customEventPublisher,
                           LocalizationService localizationService) {
        this.properties = dispatcherProperties;
        this.stompSessionFileSender = stompSessionFileSender;
        this.customEventPublisher = customEventPublisher;
        this.localizationService = localizationService;
        // One STOMP client is built here and reused by every connect and reconnect.
        this.stompClient = createStompClient();
        // The send service gets this client so it can reach the current session after reconnects.
        this.sendService = new ProcessedInfoSendService(this, customEventPublisher);
        this.stageManager = stageManager;
    }

    /**
     * Must run before the session is used: it stores the credentials that createHttpHeaders,
     * createStompHeaders and later reconnects read.
     */
    public void connect(SessionInfo sessionInfo, String token) throws Exception {
        this.sessionInfo = sessionInfo;
        this.token = token;
        isUserExit.set(false);

        stompClient.start();

        // get() blocks until the STOMP handshake finishes; a failed handshake is thrown from here,
        // which reconnect relies on to count attempts.
        stompSession = stompClient.connect(properties.getSocketUrl(),
                        createHttpHeaders(),
                        createStompHeaders(),
                        new DataSignatureSessionHandler())
                .get();
    }

    /**
     *
     * @return {@link WebSocketStompClient}
     */

    private WebSocketStompClient createStompClient() {
        // Jetty supplies the WebSocket transport underneath the STOMP layer.
        WebSocketStompClient stompClient =
                new WebSocketStompClient(
                        new JettyWebSocketClient());

        // The Jackson converter turns each frame body into the type returned by getPayloadType,
        // here Message.
        MappingJackson2MessageConverter msgConverter = new MappingJackson2MessageConverter();
        stompClient.setMessageConverter(msgConverter);

        // A scheduler is needed for heartbeats; one thread is enough for the single session.
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setPoolSize(1);
        taskScheduler.setThreadNamePrefix("wss-heartbeat-thread-");
        taskScheduler.initialize();
        stompClient.setTaskScheduler(taskScheduler);
        stompClient.setInboundMessageSizeLimit(MAX_TEXT_MESSAGE_BUFFER_SIZE);
        // Sends and expects a heartbeat every 10,000 ms; missed heartbeats surface as a lost
        // connection in handleTransportError.
        long[] heartbeat = {10 * 1000, 10 * 1000};
        stompClient.setDefaultHeartbeat(heartbeat);
        stompClient.setReceiptTimeLimit(TIME_LIMIT);
        return stompClient;
    }

    /**
     *
     * @return {@link StompHeaders}
     */
    private StompHeaders createStompHeaders() {
        StompHeaders headers = new StompHeaders();
        // The same token goes in the STOMP CONNECT frame as well as in the HTTP upgrade request.
        headers.add("X-Authorization", token);
        return headers;
    }

    /**
     *
     * @return {@link WebSocketHttpHeaders}
     */
    private WebSocketHttpHeaders createHttpHeaders() {
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        headers.add("Authorization", "Bearer " + this.token);
        // Text fields are Base64-encoded from getBytes() in the platform default charset, the
        // public key bytes are encoded directly, and the key hash is sent as given.
        String sessionSubject = Base64.getEncoder().encodeToString(sessionInfo.getSessionSubject().getBytes());
        String certificateOwner = Base64.getEncoder().encodeToString(sessionInfo.getCertificateOwner().getBytes());
        String certificateIssuer = Base64.getEncoder().encodeToString(sessionInfo.getCertificateIssuer().getBytes());
        String certPublicKey = Base64.getEncoder().encodeToString(sessionInfo.getCertificatePublicKey());
        String certPublicKeyHash = sessionInfo.getCertificatePublicKeyHash();

        headers.add("Session-name", sessionSubject);
        headers.add("Certificate-owner", certificateOwner);
        headers.add("Certificate-issuer", certificateIssuer);
        headers.add("Public-key", certPublicKey);
        headers.add("Public-key-hash", certPublicKeyHash);
        return headers;
    }

    /**
     *
     * @return {@link StompSession}
     */
    public StompSession getStompSession() {
        // Null until the first successful connect.
        return stompSession;
    }

    /**
     * метод для проверки HTTP-соединения к Dispatcher
     * @param url String URL-адрес
     */

    private void connect(String url) {  //Throws exception
        // Opens a plain URL connection and, for HTTPS, checks that every X.509 server certificate
        // is within its validity dates at this moment.
        try {
            URL destinationURL = new URL(url);

            log.debug("Trying open connection to  " + destinationURL.toString());

            URLConnection conn = destinationURL.openConnection();
            conn.connect();
            if (conn instanceof HttpsURLConnection) {
                Certificate[] certs = ((HttpsURLConnection) conn).getServerCertificates();
                for (Certificate cert : certs) {
                    if (cert instanceof X509Certificate) {
                        ((X509Certificate) cert).checkValidity();
                    }
                }
            }

            log.info(String.format("Connection to %s opened", destinationURL.toString()));

        } catch (IOException e) {
            // Each failure is logged with its own text and rethrown unchecked by
            // verifyErrorProcessing, so callers see a RuntimeException wrapping the cause.
            verifyErrorProcessing("No legal protocol could be found in a specification string or the string could not be parsed", e);
        } catch (CertificateExpiredException e) {
            verifyErrorProcessing("The certificate has expired", e);
        } catch (CertificateNotYetValidException e) {
            verifyErrorProcessing("The certificate is not yet valid", e);
        } catch (Exception e) {
            verifyErrorProcessing("Could not verify connection", e);
        }
    }

    /**
     * метод для обработки ошибок при соединении
     * @param errMsg String Сообщение об ошибке
     * @param e {@link Exception}
     */
    private void verifyErrorProcessing(String errMsg, Exception e) {
        log.error(errMsg, e);
        throw new RuntimeException(e);
    }

    /**
     * метод для отключения от сервера
     */
    public void disconnect() {
        // The flag is set before closing so transport errors raised by the close are ignored
        // instead of starting a reconnect.
        isUserExit.set(true);
        disconnectInternal();
    }

    /**
     * метод для разрыва соединения
     */


    private void disconnectInternal() {
        // Does nothing when no live session exists; the subscription is dropped before the session
        // is closed.
        if (isConnected()) {
            unsubscribe();
            stompSession.disconnect();
            log.info("Disconnected (internal)");
        }
    }

    /**
     *
     * @return boolean
     */

    public boolean isConnected() {
        return this.stompSession != null && this.stompSession.isConnected();
    }

    /**
     * Each failed attempt increments the counter, waits 5 s and calls itself again. From 0,
     * failures raise it to 1 through 4 with retries, and the fifth failure reaches 5 and hands the
     * localized "networkError" text to closeProcessing. A successful attempt also waits 5 s before
     * returning.
     */
    public void reconnect() {
        if (isUserExit.get() || reconnectionCount >= WebSocketClient.RECONNECTS) {
            return;
        }
        try {
            log.info("Reconnecting...");
            connect(this.sessionInfo, this.token);
            TimeUnit.SECONDS.sleep(5);
        } catch (Exception e) {
            reconnectionCount ++;
            if (reconnectionCount < WebSocketClient.RECONNECTS) {
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and stops retrying without notifying the
                    // listener.
                    Thread.currentThread().interrupt();
                    return;
                }
                reconnect();
            } else {
                closeProcessing(localizationService.getResourceBundle().getString("networkError"));
            }
        }
    }

    public void registerSocketDisconnectingListener(Consumer<String> closeProcessing) {
        this.socketDisconnectingListener = closeProcessing;
    }

    public void registerSpinnerListener(Consumer<SpinnerStates> spinnerListener) {
        this.spinnerListener = spinnerListener;
    }

    private void unsubscribe() {
        try {
            // Errors are logged and swallowed so disconnectInternal still closes the session.
            subscription.unsubscribe(subscription.getSubscriptionHeaders());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private void closeProcessing(String errMsg) {

        // The listener hears the reason before the session is torn down.
        if (this.socketDisconnectingListener != null) {
            this.socketDisconnectingListener.accept(errMsg);
        }
        disconnectInternal();

        log.info("Connection closed:" + errMsg);
    }

    /**
     * класс обработчика сессии типа DataSignatureSessionHandler
     * для работы с подписываемыми документами
     */
    class DataSignatureSessionHandler extends StompSessionHandlerAdapter {

        /**
         * Runs on every successful connect, including reconnects. It resets the retry count,
         * announces the session id, subscribes to /ws/client/<session id> with this handler
         * receiving its frames, and queues the send service.
         */
        @Override
        public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
            log.info("Client connected, session id = " + session.getSessionId());
            reconnectionCount = 0;
            session.send("session", session.getSessionId());
            subscription = session.subscribe("/ws/client/" + session.getSessionId(), this);
            sendServiceExecutor.execute(sendService);
        }

        @Override
        public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload,
                                    Throwable exception) {
            log.error(exception.getMessage(), exception);

            // Errors on a still-open session are only logged; a dropped one triggers a reconnect.
            if (!isConnected()) {
                reconnect();
            }
        }

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // Every frame on the subscription is converted to Message by the Jackson converter.
            return Message.class;
        }

        @Override
        public void handleTransportError(StompSession stompSession,
                                         Throwable throwable) {

            // After disconnect() every transport error is ignored, which stops reconnect loops.
            if (isUserExit.get()) return;

            // Lost connections, including missed heartbeats, and IllegalStateException lead to a
            // reconnect; Jetty CloseException and any other error are only logged.
            if (throwable instanceof ConnectionLostException) {
                log.warn("Connection lost");
                reconnect();

            } else if (throwable instanceof IllegalStateException) {
                log.error("Handle Transport Error, IllegalStateException", throwable);
                reconnect();
            } else if (throwable instanceof CloseException) {
                log.warn("Jetty timeout exception");
            } else {
                log.error("Handle Transport Error ", throwable);
            }
        }

        @Override
        public void handleFrame(StompHeaders headers, Object payload) {
            if (payload != null) {

                // A close request is acted on first, yet the frame's data is still processed
                // afterwards.
                handleCloseRequest(payload);

                byte[] data = ((Message) payload).getData();

                try {
                    checkReceivingPackageType(data);
                    // A successful pass skips the header checks below.
                    return;

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    e.printStackTrace();
                }
            }
            // Reached when the payload is null or when processing its data threw.
            log.warn("Message with empty payload received");
            headers.forEach((key, value) -> log.debug(String.format("Header '%s' = %s", key, value)));

            if (headers.containsKey(MESSAGE)) {
                String message = headers.getFirst(MESSAGE);

                log.warn(String.format("Message from dispatcher: %s", message));

                if (message.toLowerCase().contains(BROKER_NOT_AVAILABLE)) {
                    log.error(BROKER_NOT_AVAILABLE);

                    // Drops the session without setting isUserExit and without notifying the
                    // disconnect listener.
                    disconnectInternal();
                }
            }
        }

        private void handleCloseRequest(Object payload) {
            String message = ((Message) payload).getMessage();
            if (message != null) {
                // Only these two values close the session, each with its own listener text; any
                // other message is ignored.
                switch (message) {
                    case "NEED_CLOSE":
                        closeProcessing(SESSION_CLOSED);
                        break;
                    case "USER_CONNECTED":
                        closeProcessing(USER_ALREADY_CONNECTED);
                        break;
                    default:
                }
            }
        }

        /**
         * метод проверки получаемого пакета согласно его типа
         * @param data byte[] сжатые Bytes
         */

        private void checkReceivingPackageType(byte[] data) throws Exception {
               // The data arrives compressed. A null result from decompress means nothing is
               // signed. The bytes are decoded as UTF-8.
               byte[] decompressedData = ByteUtils.decompress(data);

                if (null != decompressedData) {
                    String dataStr = new String(decompressedData, StandardCharsets.UTF_8);
                    // The decoded text must be JSON for SignDataInfo; a parse error propagates to
                    // handleFrame.
                    validatePackage(dataStr);
                }


        }

        /**
         * A parse failure throws before the spinner appears; once shown, the finally block hides
         * it even when signing throws.
         */
        private void validatePackage(String jsonObj) throws Exception {
            ObjectMapper mapper = new ObjectMapper();
            SignDataInfo signDataInfo = mapper.readValue(jsonObj, SignDataInfo.class);
            showSpinner(SpinnerStates.Show);
            try {
                getSpecifiedSign(signDataInfo);
            } finally {
                showSpinner(SpinnerStates.Hide);
            }

        }

        /**
         * метод для выполнения нужного действия по подписи документов
         * @param signDataInfo {@link SignDataInfo}
         */

        private void getSpecifiedSign(SignDataInfo signDataInfo) throws Exception {
            // Each known type shows a localized tray notice and then signs and sends through
            // StompSessionFileSender. Any other type throws, which handleFrame logs.
            switch (signDataInfo.getType()) {
                case FILE:
                    log.info("Local file");
                    stageManager.showTrayMessage(localizationService.getResourceBundle().getString("fileSignRequestReceived"));
                    stompSessionFileSender.signAndSendFile(signDataInfo);
                    break;
                case FORM:
                    log.info("Single form");
                    stageManager.showTrayMessage(localizationService.getResourceBundle().getString("signRequestReceived"));
                    stompSessionFileSender.signAndSendForm(signDataInfo);
                    break;
                case FORM_BATCH:
                    log.info("Multiply forms");
                    stageManager.showTrayMessage(localizationService.getResourceBundle().getString("batchSignRequestReceived"));
                    stompSessionFileSender.signAndSendFormBatch(signDataInfo);
                    break;
                case FILE_HASH:
                    stageManager.showTrayMessage(localizationService.getResourceBundle().getString("hashSignRequestReceived"));
                    log.info("Hash of the file");
                    stompSessionFileSender.signAndSendHash(signDataInfo);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown type: " + signDataInfo.getType());
            }
        }

        /**
         * Does nothing when no spinner listener is registered.
         */
        private void showSpinner(SpinnerStates progress) {
            if (spinnerListener != null) {
                spinnerListener.accept(progress);
            }
        }
    }
}
