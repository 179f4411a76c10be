/*
 * Runs a loop, meant for its own thread, that drains a shared static queue of SendInfo items and
 * sends each one over the current STOMP session. Each message goes to "/app/ws/exchange/" followed
 * by the item's endpoint and then the session id, with the item's SignDataInfo as the payload.
 * While the session is disconnected, it publishes an event through the publisher, puts the item
 * back at the tail of the queue and waits one second before the next pass. The loop ends when the
 * thread is interrupted.
 */
package com.jalrero.cloud.barscryptor.client.service.impl;

import com.jalrero.cloud.barscryptor.client.dto.SendInfo;
import com.jalrero.cloud.barscryptor.client.event.CustomEventPublisher;
import com.jalrero.cloud.barscryptor.client.websocket.WebSocketClient;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.stomp.StompSession;

/**
 *
 * Runnable class for transmission requests via WebSocket
 *
 */
@Data
@Slf4j
public class ProcessedInfoSendService implements Runnable {

    /**
     * The queue is static with a capacity of 50, so every instance shares it, and producers add
     * items here for the loop to send.
     */
    public static final BlockingQueue<SendInfo> infoQueue = new ArrayBlockingQueue<>(50);

    private final WebSocketClient webSocketClient;
    private volatile boolean stop = false;
    private final CustomEventPublisher eventPublisher;
    private final int tryCount = 60;
    private final String DS_URL = "/app/ws/exchange/";

    public ProcessedInfoSendService(WebSocketClient socketClient, CustomEventPublisher eventPublisher) {
        this.webSocketClient = socketClient;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // take blocks until an item is available, and an interrupt while waiting ends the
                // loop through InterruptedException.
                SendInfo sendInfo = infoQueue.take();
                StompSession stompSession = webSocketClient.getStompSession();
                // The session is fetched anew for each item rather than kept in a field.
                if (stompSession.isConnected()) {
                    // Example: endpoint "sign/" and session id "abc" give
                    // "/app/ws/exchange/sign/abc". No separator is added, so the endpoint has to
                    // carry its own.
                    StompSession.Receiptable send = stompSession.send(DS_URL+sendInfo.getEndpoint()+stompSession.getSessionId()
                            , sendInfo.getSignDataInfo());
                    log.debug("Send '" + sendInfo.getSignDataInfo().getDataId() + "' receiptId: " + send.getReceiptId());
                } else {
                    // The item goes back to the tail, so items queued behind it are tried first.
                    // When the queue is full, add throws IllegalStateException instead of
                    // blocking, and the item is logged and dropped.
                    eventPublisher.publish();
                    try {
                        log.debug("Added to the queue " + sendInfo.getSignDataInfo().getDataId());
                        infoQueue.add(sendInfo);
                        // The one-second sleep spaces out retries while disconnected, and an
                        // interrupt here also ends the loop.
                        TimeUnit.SECONDS.sleep(1);
                    } catch (IllegalStateException e){
                        log.error("Unable to reinsert info to queue", e);
                    }
                }
            }
        } catch (InterruptedException e) {
            log.error("SendInfo thread interrupted, closing");
        }
    }
}
