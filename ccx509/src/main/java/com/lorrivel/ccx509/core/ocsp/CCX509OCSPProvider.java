/*
 * Checks a certificate's revocation status over OCSP, either on a direct socket connection or
 * through a proxy tunnel. transact encodes a request and sends it: on the direct path it adds a
 * 4-byte little-endian length prefix, and recv_reply reads back a reply framed the same way. On
 * the proxy path it wraps the request in proxy request objects. checkCertificate builds the issuer
 * path and sends the request through transact. It then accepts the reply only after the response
 * status, the signer's certification path, the signature, the nonce and a matching serial number
 * all check out. It returns null for a good status and revocation details for a revoked one.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crl.CCX509RevokedInfo;
import com.lorrivel.ccx509.core.crl.ICRLProvider;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Date;

import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.ocsp.CertStatus;
import ply.bouncycastle.asn1.ocsp.RevokedInfo;
import ply.bouncycastle.asn1.ocsp.SingleResponse;

/** <p>Приймає об'єкт посередника, чи коректний рядок з адресою сервера
 *  якщо посередник не заданий.<p/>
 * **/
class CCX509OCSPProvider implements ICRLProvider {
    /**
     * Supplies the path builder, path validators and certificate manager that checkCertificate
     * needs for both the issuer chain and the responder chain.
     */
    private X509Manager x509Mgr;
    /**
     * transact reads this on every call to choose between the tunnel and the direct socket.
     */
    private final CCX509Proxy proxy;
    /**
     * Null when built from a proxy, and set back to null by close.
     */
    SocketConnection connection;
    /**
     * Scratch buffer that recv_reply reads into, 16384 bytes per read; only the string-address
     * constructor allocates it.
     */
    byte[] recv_reply_buffer;

    /** Лімит максимального розміру відповіді сервера OCSP. **/
    public static final int OCSP_RESPONSE_LENGTH_LIMIT = 65536;

    /** <p>Приймає адресу сервера OCSP, таймаут запиту та об'єкт
     *  <code>X509Manager</code>.</p>
     *  <p>Таймаут задається у мілісекундах; значення менше <code>1000</code>
     *  вважається заданим у секундах, від'ємне значення замінюється
     *  на <code>30</code> сек.</p>
     * **/
    public CCX509OCSPProvider(String ocspAddress, X509Manager x509Mgr,
            int timeout) throws CCX509ConfigException {
        this.x509Mgr = x509Mgr;
        this.proxy = new CCX509Proxy();

        // An empty or null address fails here, before any connection object exists.
        if (ocspAddress == null || ocspAddress.length() == 0) {
            throw new CCX509ConfigException("Не вказано адресу сервера OCSP.");
        }

        try {
            // Negative becomes 30000 ms; 0 to 999 is read as seconds, so 15 becomes 15000 ms and 0
            // stays 0; 1000 and above is kept as milliseconds.
            if (timeout<0) {
                timeout = 30000;        // set default timeout here, if not set
            } else if (timeout<1000) {
                timeout = timeout*1000; // values below 1000 are taken as seconds
            }

            DebugHelper.print("init OCSP connection...");
            connection = new SocketConnection(ocspAddress,0,false,timeout);
            DebugHelper.println("done.");
        } catch (CCX509RuntimeException e) {
            throw new CCX509ConfigException(
                    "Неприпустима адреса сервера OCSP: " + e.getMessage(), e);
        }

        this.recv_reply_buffer = new byte[16384];
    }

    /** Приймає об'єкт посередника та об'єкт <code>X509Manager</code> **/
    public CCX509OCSPProvider(CCX509Proxy proxy, X509Manager x509Mgr) {
        // No socket is created here, so every request must go through this proxy's tunnel.
        this.x509Mgr = x509Mgr;
        this.proxy = proxy;
        this.connection = null;
    }

    /**
     * Returns the body of one reply framed as a 4-byte little-endian length followed by that many
     * bytes, and throws IOException if the stream ends early.
     */
    protected byte[] recv_reply(InputStream is)
            throws CCX509OCSPException, IOException {
        int buffer_index;
        int recv_length;
        byte[] hdr;
        byte[] reply;
        int hdr_remains;
        int reply_remains;

        reply = null;
        hdr = new byte[4];
        hdr_remains = hdr.length;
        reply_remains = 0;

        // Each read may hold only part of the header, the rest of the header plus part of the
        // body, or body bytes only; buffer_index and recv_length track what remains in the current
        // chunk.
        for (;;) {
            buffer_index = 0;
            recv_length = is.read(this.recv_reply_buffer);

            if (recv_length == -1) {
                throw new IOException("З'єднання було завершено сервером OCSP.");
            }

            if (hdr_remains > 0) {
                // Copies at most the header bytes still missing, so a header split across reads is
                // assembled in order.
                int bytes_to_copy = (recv_length > hdr_remains)
                        ? hdr_remains
                        : recv_length;

                System.arraycopy(recv_reply_buffer,
                        buffer_index,
                        hdr,
                        hdr.length - hdr_remains,
                        bytes_to_copy);
                hdr_remains -= bytes_to_copy;
                buffer_index += bytes_to_copy;
                recv_length -= bytes_to_copy;

                if (hdr_remains == 0) {
                    // Assembles the length little-endian: bytes 0x10 0x02 0x00 0x00 give 0x0210 =
                    // 528.
                    reply_remains = ((int)hdr[0]&255) |
                            ((int)(hdr[1]&255) << 8) |
                            ((int)(hdr[2]&255) << 16) |
                            ((int)(hdr[3]&255) << 24);
                    // A set top bit in hdr[3] makes the int negative, so this rejects lengths that
                    // would not fit.
                    if (reply_remains < 0) {
                        throw new IOException("Неприпустимий розмір відповіді "
                                + "серверу OCSP (" + reply_remains + ").");
                    }
                    if (reply_remains > OCSP_RESPONSE_LENGTH_LIMIT) {
                        throw new IOException("Розмір відповіді серверу OCSP "
                                + "(" + reply_remains + ") перевищує "
                                + "ліміт у " + OCSP_RESPONSE_LENGTH_LIMIT
                                + " байт.");
                    }
                    // The body array is sized only after the length passes both checks, which caps
                    // the allocation at 65536 bytes.
                    reply = new byte[reply_remains];
                }
            }

            if (recv_length > 0) {
                // Copies no more than the body still owed; reply is non-null here because
                // recv_length can stay positive only after the header has been completed.
                int bytes_to_copy = (recv_length > reply_remains)
                        ? reply_remains
                        : recv_length;

                System.arraycopy(recv_reply_buffer,
                        buffer_index,
                        reply,
                        reply.length - reply_remains,
                        bytes_to_copy);
                reply_remains -= bytes_to_copy;
                if (reply_remains == 0) {
                    break;
                }
            }

        }
        return reply;
    }

    /** Відправляє запит на сервер OCSP та приймає відповідь, у вигляді
     *  об'єкта <code>CCX509OCSPResponse</code>.
     **/
    public CCX509OCSPResponse transact(CCX509OCSPRequest request)
            throws CCX509OCSPException {
        byte[] response_bytes;
        byte[] request_bytes;

        DebugHelper.println("CCX509OCSPProvider: ");

        /* Закодувати запит */
        request_bytes = null;
        try {
            request_bytes = request.getEncoded();
        } catch (IOException e) {
            throw new CCX509OCSPException("Помилка кодування запиту "
                    + "до серверу OCSP:" + e, e);
        }
        /* Обробити запит */
        try {
            /* Якщо посередник не заданий - використати пряме з'єднання
             * з сервером */
            if (!proxy.ocspProxyEnabled()) {
                // The attempt budget comes from the connection object; each IOException uses up
                // one attempt.
                int retry_count = connection.get_max_retry_count();

                for (;;) {
                    // Frames the request the same way recv_reply expects the reply: size 300
                    // (0x012C) is sent as 2C 01 00 00 and then the DER bytes.
                    int message_size = request_bytes.length;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bos.write((byte)(message_size & 255));
                    bos.write((byte)((message_size >>> 8) & 255));
                    bos.write((byte)((message_size >>> 16) & 255));
                    bos.write((byte)((message_size >>> 24) & 255));
                    bos.write(request_bytes);
                    byte [] ts_query_bytes = bos.toByteArray();
                    try {
                        DebugHelper.print("OCSP: Sending request ("
                                + ts_query_bytes.length + " bytes)...");
                        connection.getOutputStream().write(ts_query_bytes);
                        DebugHelper.println("done.");
                        DebugHelper.print("OCSP: Reading response...");
                        response_bytes = recv_reply(connection.getInputStream());
                        DebugHelper.println(" got " + response_bytes.length
                                + " bytes.");
                        break;
                    } catch (IOException e) {
                        DebugHelper.println("OCSP: got an exception during transaction");
                        DebugHelper.println(e);
                        /* An exception was caught - try again, otherwise - re-throw the last one */
                        retry_count--;
                        // Closes the connection after each failed attempt so the next attempt does
                        // not reuse a stream left in an unknown state.
                        connection.close();
                        if (retry_count<=0) {
                            // Once the budget is used up, the last IOException is rethrown; the
                            // outer catch wraps it as a connection error.
                            throw e;
                        } else {
                            DebugHelper.println("OCSP: " + retry_count + " connection attempts remaining.");
                        }
                    }
                }

            /* Якщо посередник заданий - використати тунель */
            } else {
                // The raw OCSP request is wrapped twice, first as an OCSP proxy request and then
                // as a generic proxy request, and it travels DER-encoded.
                OcspProxyRequest ocsp_proxy_request
                        = new OcspProxyRequest(request_bytes);
                CCX509ProxyRequest proxy_request
                        = new CCX509ProxyRequest(ocsp_proxy_request);
                byte[] proxy_request_bytes = proxy_request.getDEREncoded();
                byte[] proxy_response_bytes;
                DebugHelper.print("OCSP: dispatching request through the tunnel...");
                proxy_response_bytes = proxy.dispatch_request(proxy_request_bytes);
                DebugHelper.print("done.");
                // A null reply from dispatch_request is treated as a malformed proxy reply.
                if (proxy_response_bytes == null) {
                    throw new CCX509OCSPException("Проксі повернув відповідь сервера OCSP "
                            + "у неприпустимому форматі.");
                }
                OcspProxyResponse proxy_response
                        = OcspProxyResponse.getInstance(proxy_response_bytes);
                // The proxy reports server failures in its own envelope; only a successful
                // envelope yields the OCSP response bytes.
                if (proxy_response.succeeded()) {
                    response_bytes = proxy_response.get_response_bytes();
                } else {
                    throw new CCX509OCSPException("Помилка отримання відповіді від серверу OCSP: "
                            + proxy_response.get_error_msg());
                }
            }
            try {
                // Both paths meet here; a parse failure surfaces as IllegalArgumentException and
                // is reported as a format error rather than a connection error.
                CCX509OCSPResponse resp = CCX509OCSPResponse.getInstance(response_bytes);
                return resp;
            } catch (IllegalArgumentException e) {
                throw new CCX509OCSPException("Неприпустимий формат відповіді сервера OCSP.", e);
            }
        } catch (UnknownHostException e) {
            throw new CCX509OCSPException("Помилка з'єднання з сервером OCSP: "
                    + e.getMessage(),e);
        } catch (IOException e) {
            throw new CCX509OCSPException("Помилка з'єднання з сервером OCSP: "
                    + e.getMessage(),e);
        } catch(IllegalArgumentException e) {
            throw new CCX509OCSPException("Помилка з'єднання з сервером OCSP: "
                    + e.getMessage(),e);
        }
    }

    /** Проводить комунікацію з сервером OCSP і повертає результат
     *  перевірки статуса сертифіката. **/
    @Override
    public CCX509RevokedInfo checkCertificate(CCX509Certificate cert, Date date)
            throws CCX509Exception {
        /* Do a check only if the certificate requested for cannot be used for
         * OCSP signing or signing of other certificates
         *
         * Якщо в сертифікаті не вказано ані того що він може бути використаний
         * для підпису сертифікатів, ані для перевірки (через OCSP)
         * статуса чужих сертифікатів - неодмінно слід здійснити перевірку через OCSP.
         *
         * Крім того, самопідписаний сертифікат ніколи не перевіряється через OCSP.
         */
        if ((cert.getCertificate().canOCSPSigning()) || (cert.getCertificate().canSignCerts())
            || (cert.getCertificate().isSelfSigned())) {
            // Null means no revocation was found, so certificate-signing, OCSP-signing and
            // self-signed certificates are treated as not revoked without contacting the server.
            return null;
        }
        // Builds the certificate's chain first; the request needs the issuer to identify the
        // certificate.
        CertificationPath certPath = this.x509Mgr.getCertPathBuilder().buildPath(cert);
        // Only certificate-load failures are caught below, and they are rewrapped with an
        // OCSP-specific message; every other CCX509Exception passes through unchanged.
        try {
            /* Отримати сертифікат видавця
             * (останній сертифікат в ланцюжку) */
            CCX509Certificate issuerCert
                    = (CCX509Certificate) certPath.getCACertList().get(certPath.getCACertList().size() - 1);
            /* Сформувати запит до серверу OCSP */
            CCX509OCSPRequest req = new CCX509OCSPRequest(cert, issuerCert, date, true /* request nonce */);
            /* Відправити запит на сервер OCSP і отримати відповідь */
            CCX509OCSPResponse resp = this.transact(req);
            /* Перевірити статус відповіді */
            if (resp.get_status() != 0) {
                // Any OCSP response status other than 0 (successful) carries no certificate
                // statuses, so processing stops here.
                throw new CCX509OCSPException("Сервер OCSP повернув код помилки: " + resp.get_status());
            }
            DebugHelper.println("OCSP: Verifying response signature.");
            /* Отримати сертифікат сервера OCSP */
            KeyIdentifier signerKeyId = resp.getSignerKeyID();
            // Only a responder identified by the hash of its public key can be located; a
            // responder identified by name yields null here.
            if (signerKeyId== null) {
                throw new CCX509OCSPException("Підтримується ідентифікація виданця тільки "
                        + "за геш-функцією його відкритого ключа.");
            }
            CertificateSelector selector = new CertificateSelector(signerKeyId);
            CertificationPathBuilder pathBuilder = this.x509Mgr.getCertPathBuilder();
            CertificationPathBuilderParameters pathBuilderParams = pathBuilder.getParameters();
            // Adds the certificates embedded in the response to the shared path builder's
            // parameters, so the responder's certificate can be found even when it is not stored
            // locally.
            pathBuilderParams.addCertificates(resp.getCertificates());
            pathBuilder.setParameters(pathBuilderParams);
            CertificationPath ocspCertPath = pathBuilder.buildPath(selector);
            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.OCSP;
            CertificationPathValidator pathValidator = this.x509Mgr.getCertPathValidator(op);
            // The responder's chain is validated for the OCSP purpose at the time the response was
            // produced, not at the current time.
            pathValidator.validate(op, ocspCertPath, resp.getProducedAt());
            CCX509Certificate ocsp_cert = ocspCertPath.getUserCert();
            /* Перевірити цифровий підпис відповіді */
            DSTUPublicKey pubKey = this.x509Mgr.getCertManager().getPublicKey(ocsp_cert);
            // The signature is checked with the key of the responder certificate, which is the end
            // of the validated chain.
            boolean verify_ok = resp.verify(pubKey);
            if (!verify_ok) {
                throw new CCX509OCSPException("Недійсний цифровий підпис відповіді сервера OCSP");
            }
            DebugHelper.println("OCSP: signature verified.");
            byte[] reqNonce = req.getNonce();
            byte[] respNonce = resp.getNonce();
            /* Перевірити параметр 'nonce' */
            if (reqNonce!=null) {
                if ((respNonce==null)||(!DSTUUtils.equals(reqNonce,respNonce))) {
                    // Hex dumps of both messages and both nonces are produced only when debugging
                    // is on.
                    if (DebugHelper.debugging()) {
                        DebugHelper.println("request: "+DSTUUtils.toHex(req.getDEREncoded()," "));
                        DebugHelper.println("response: "+DSTUUtils.toHex(resp.getDEREncoded()," "));
                        DebugHelper.println("request nonce: "+DSTUUtils.toHex(reqNonce," "));
                        if (respNonce==null) {
                            DebugHelper.println("response nonce: null");
                        } else {
                            DebugHelper.println("response nonce: "+DSTUUtils.toHex(respNonce," "));
                        }
                    }
                    throw new CCX509OCSPException("Неспівпадання випадкового параметра 'nonce' у відповіді"
                            + " сервера OCSP");
                }
            }
            SingleResponse[] responses = resp.getResponses();
            /* Шукати відповідь для запитуваного сертифіката серед всіх відповідей у структурі */
            SingleResponse rs = null;
            // Matches on serial number alone and keeps scanning, so if several entries match, the
            // last one wins.
            for (int i=0; i< responses.length; i++) {
                CertID respCertId = responses[i].getCertID();
                if (respCertId.getSerialNumber().getPositiveValue().equals(cert.getCertificate().getSerial())) {
                    rs = responses[i];
                }
            }
            if (rs == null) {
                throw new CCX509OCSPException("Не знайден запитуваний сертифікат у відповіді сервера OCSP.");
            }
            /* Отримати статус сертифіката */
            CertStatus certStatus = rs.getCertStatus();
            DebugHelper.println( "OCSP: cerificate verification complete.");
            /* Сертифікат дійсний: */
            if (certStatus.getTagNo() == 0) {
                return null;
            }
            /* Сертифікат відкликаний: */
            else if (certStatus.getTagNo() == 1) {
                // Tag 1 is "revoked"; its revocation time and optional reason are copied into the
                // library's own type.
                RevokedInfo ri
                        = (RevokedInfo) certStatus.getStatus();
                CCX509RevokedInfo rInfo = new CCX509RevokedInfo(ri);
                return rInfo;
            } else if (certStatus.getTagNo() == 2) {
                // Tag 2 is "unknown"; this is reported as an error, not as a good certificate.
                throw new CCX509OCSPException("Сервер OCSP не може перевірити статус сертифіката, "
                        + "тому що у нього відсутній потрібний СВС.");
            } else {
                /* Невідомий статус сертифіката: */
                throw new CCX509OCSPException("Непідтримуваний тип запису про сертифікат "
                        + "у відповіді сервера OCSP: "
                        + certStatus.getTagNo());
            }
        } catch (CCX509CertificateLoadException e) {
            // Rewraps the exception so callers can tell that the responder's certificate, not the
            // checked one, failed to load.
            throw new CCX509CertificateLoadException("Помилка завантаження сертифіката сервера OCSP: "
                    + e.getMessage(),e);
        }
    }

    @Override
    public void close() {
        // Sets the field to null after closing, so a second call does nothing; a proxy-built
        // provider has no connection to close.
        if (this.connection!=null) {
            connection.close();
            connection = null;
        }
    }

}
