/*
 * Session record kept in the "session" key space of Spring Data key-value, keyed by sessionId. It
 * holds the client IP, a timestamp, a subject and certificate public-key details. Lombok supplies
 * accessors, the builder and constructors, while the hand-written equals and hashCode replace the
 * @Data ones.
 */
package com.jalrero.cloud.barscryptor.client.domain;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.data.annotation.Id;
import org.springframework.data.keyvalue.annotation.KeySpace;

@KeySpace("session")
@Data
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SessionInfo implements Comparable<SessionInfo>, Serializable {

    @Serial
    private static final long serialVersionUID = -6047230688831619281L;

    @Id
    private String sessionId;
    private String ip;

    private LocalDateTime date;

    private String uuid;
    private String sessionSubject;

    private byte[] certificatePublicKey;
    private String certificatePublicKeyHash;
    private String certificateOwner;
    private String certificateIssuer;

    /**
     * Leaves IP, date, uuid and all certificate fields null.
     */
    public SessionInfo(String sessionId, String sessionSubject) {
        this.sessionId = sessionId;
        this.sessionSubject = sessionSubject;
    }

    /**
     * Equality looks only at IP, so sessions with different ids from one address are equal and a
     * hash set keeps one per IP.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionInfo that = (SessionInfo) o;
        return Objects.equals(ip, that.ip);
    }

    @Override
    public int hashCode() {
        return ip != null ? ip.hashCode() : 0;
    }

    /**
     * Orders by sessionId, unlike equals. A null sessionId on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(SessionInfo o) {
        return this.sessionId.compareTo(o.getSessionId());
    }
}
