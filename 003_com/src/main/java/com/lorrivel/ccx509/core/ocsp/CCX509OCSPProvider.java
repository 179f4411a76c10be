/*
 * Checks whether a certificate is revoked by asking an OCSP server, either over a direct socket or
 * through a proxy tunnel. checkCertificate builds the issuer path, makes a request, and gets the
 * raw reply from transact. It then validates the responder's certificate path and signature,
 * compares nonces, and maps the matching single response to a result. On the socket path, transact
 * frames the request with a four-byte little-endian length and reads the reply through recv_reply.
 * recv_reply reuses the instance's recv_reply_buffer on every call. Only the address constructor
 * creates the connection and that buffer, and close() releases the connection.
 */
package com.lorrivel.ccx509.core.ocsp;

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
import java.security.PublicKey;
import java.util.Date;

import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.ocsp.CertStatus;
import ply.bouncycastle.asn1.ocsp.RevokedInfo;
import ply.bouncycastle.asn1.ocsp.SingleResponse;

class CCX509OCSPProvider implements ICRLProvider
{
	private X509Manager x509Mgr;
	private final CCX509Proxy proxy;
	SocketConnection connection;
	/**
	 * Per-instance scratch buffer reused by every recv_reply call; a reply larger than it is
	 * assembled across several reads.
	 */
	byte[] recv_reply_buffer;
	/**
	 * Upper bound of 65536 bytes on the length a reply header may declare, checked before the
	 * reply array is allocated.
	 */
	public static final int OCSP_RESPONSE_LENGTH_LIMIT = 64 * 1024;
	
	public CCX509OCSPProvider(final String ocsp_address, X509Manager x509Mgr, int timeout) throws CCX509ConfigException {
		this.x509Mgr = x509Mgr;
		this.proxy = new CCX509Proxy();
		if (null == ocsp_address || ocsp_address.length()==0) {
			throw new CCX509ConfigException("Не вказано адресу сервера OCSP.");
		}
		try {
			
			// Normalises the timeout: a negative value becomes 30000, and 0 to 999 is read as
			// seconds, so 5 becomes 5000. Values of 1000 or more are kept as given.
			if (timeout<0) {
				timeout = 30000;
			} else if (timeout<1000) {
				timeout *= 1000;
			}
			
			DebugHelper.print("init OCSP connection...");
			this.connection = new SocketConnection(ocsp_address, 0,false, timeout);
			DebugHelper.println("done.");
		} catch (CCX509RuntimeException e) {
			throw new CCX509ConfigException("Неприпустима адреса сервера OCSP: "+e.getMessage(),e);
		}
		
		this.recv_reply_buffer = new byte[16*1024];
	}

	/**
	 * Sets neither connection nor recv_reply_buffer, so close() on such an instance does nothing.
	 */
	public CCX509OCSPProvider(final CCX509Proxy proxy, X509Manager x509Mgr) {
		this.x509Mgr = x509Mgr;
		this.proxy = proxy;
		this.connection = null;
	}
	
	/**
	 * Reads one framed reply: a four-byte little-endian length, then exactly that many bytes, with
	 * either part possibly split across reads. For example, header bytes 10 02 00 00 declare
	 * 0x0210 = 528 bytes. End of stream before completion throws IOException, and bytes read
	 * beyond the declared length are discarded.
	 */
	protected byte [] recv_reply (InputStream is) throws CCX509OCSPException, IOException {
		byte[] hdr = new byte[4];
		int hdr_remains = hdr.length;
		
		int reply_remains = 0;
		byte[] reply = null;
		while (true) {
			int buffer_index = 0;
			int recv_length  = is.read(this.recv_reply_buffer);
			
			if (recv_length == -1) {
				throw new IOException("З'єднання було завершено сервером OCSP.");
			}
			
			if (hdr_remains>0) {
				// Copies only the header bytes still missing, then advances the read offset so the
				// rest of this read counts as reply data.
				int bytes_to_copy = (recv_length > hdr_remains) ? hdr_remains : recv_length;
				System.arraycopy(recv_reply_buffer, buffer_index, hdr, hdr.length-hdr_remains, bytes_to_copy);
				hdr_remains  -=bytes_to_copy;
				buffer_index +=bytes_to_copy;
				recv_length  -=bytes_to_copy;
				
				if (hdr_remains==0) {
					// Assembles the length least-significant byte first; a set top bit makes it
					// negative, which is rejected on the next check.
					reply_remains = ((hdr[0] & 0xFF)<<0) | ((hdr[1] & 0xFF)<<8) | ((hdr[2] & 0xFF)<<16) | ((hdr[3] & 0xFF)<<24);
					if (reply_remains < 0) {
						throw new IOException("Неприпустимий розмір відповіді серверу OCSP (" + reply_remains + ").");
					}
					if (reply_remains > OCSP_RESPONSE_LENGTH_LIMIT) {
						throw new IOException("Розмір відповіді серверу OCSP (" + reply_remains + ") перевищує ліміт у "+OCSP_RESPONSE_LENGTH_LIMIT+" байт.");
					}
					reply = new byte[reply_remains];
				}
			}
			
			if (recv_length>0) {
				// Never copies more than the bytes still owed, so trailing data in the same read
				// is not written past the end of the reply array.
				int bytes_to_copy = (recv_length > reply_remains) ? reply_remains : recv_length;
				System.arraycopy(recv_reply_buffer, buffer_index, reply, reply.length-reply_remains, bytes_to_copy);
				reply_remains  -=bytes_to_copy;
				
				if (reply_remains==0) {
					return reply;
				}
			}
		}
	}
	
	/**
	 * Отримати відповідь від сервера OCSP.
	 * @param request	Запит.
	 * @return			Відповідь сервера.
	 */
	public CCX509OCSPResponse transact(CCX509OCSPRequest request) throws CCX509OCSPException {
		DebugHelper.println("CCX509OCSPProvider: ");
		byte[] request_bytes = null;
		try {
			try {
				request_bytes = request.getEncoded();
			} catch (IOException e) {
				throw new CCX509OCSPException("Помилка кодування запиту до серверу OCSP:"+e, e);
			}
			byte [] response_bytes;
			
			if (!this.proxy.ocspProxyEnabled()) {
				// Each IOException closes the connection and decrements this count, and a retry
				// follows only while it stays above zero. A count of 3 therefore allows three
				// attempts in all.
				int retry_count = this.connection.get_max_retry_count();
				
				while (true) {
					// Rebuilds the frame on every attempt: the request length in four
					// little-endian bytes, then the encoded request. A 300-byte request gets the
					// prefix 2C 01 00 00.
					int message_size = request_bytes.length;
		        	
		        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		            bos.write((byte) ((message_size >>> 0) & 0xFF));
		            bos.write((byte) ((message_size >>> 8) & 0xFF));
		            bos.write((byte) ((message_size >>> 16) & 0xFF));
		            bos.write((byte) ((message_size >>> 24) & 0xFF));
		            bos.write(request_bytes);
		            byte[] ts_query_bytes = bos.toByteArray();

		            try {
		        		DebugHelper.print("OCSP: Sending request ("+ts_query_bytes.length+" bytes)...");
		        		this.connection.getOutputStream().write(ts_query_bytes);
		        		DebugHelper.println("done.");
			        	
			        	DebugHelper.print("OCSP: Reading response...");
			            response_bytes = this.recv_reply(this.connection.getInputStream());
			            DebugHelper.println(" got " + response_bytes.length + " bytes.");
		            	break;
		            } catch (IOException e) {
		            	DebugHelper.println("OCSP: got an exception during transaction");
		            	DebugHelper.println(e);
		            	retry_count--;
		            	this.connection.close();
		            	if (retry_count > 0) {
		            		DebugHelper.println("OCSP: "+retry_count+" connection attempts remaining.");
		            		continue;
		            	}
		            	// After the last attempt the IOException propagates to the outer catch,
		            	// which wraps it as a connection error.
		            	throw e;
		            }
				}
			} else {
				// Упакуем запрос в спец. пакет для передачи по туннелю.
				OcspProxyRequest ocsp_proxy_request = new OcspProxyRequest(request_bytes);

				// Proxy path: the OCSP request is wrapped in a proxy request and DER-encoded
				// before dispatch.
				CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(ocsp_proxy_request);
				byte[] proxy_request_bytes = proxy_request.getDEREncoded();
				
				DebugHelper.print("OCSP: dispatching request through the tunnel...");
				byte[] proxy_response_bytes = this.proxy.dispatch_request(proxy_request_bytes);
				DebugHelper.print("done.");
				// A null result from the proxy dispatch is reported as a malformed OCSP response.
				if (null == proxy_response_bytes)
				{
					throw new CCX509OCSPException("Проксі повернув відповідь сервера OCSP у неприпустимому форматі.");
				}
				// Распакуем ответ от другой стороны OCSP туннеля
				OcspProxyResponse proxy_response = OcspProxyResponse.getInstance(proxy_response_bytes);
				// Failures reported inside the proxy envelope are turned into an exception
				// carrying the proxy's error message.
				if (false == proxy_response.succeeded()) {
					throw new CCX509OCSPException("Помилка отримання відповіді від серверу OCSP: "+proxy_response.get_error_msg());
				}
				// Получим буфер с ответом от OCSP сервера
				response_bytes = proxy_response.get_response_bytes();
			}

			try {
	            // A parse failure of the response bytes is reported as a format error rather than
	            // a connection error.
	            return CCX509OCSPResponse.getInstance(response_bytes);
	        } catch (IllegalArgumentException e) {
	            throw new CCX509OCSPException("Неприпустимий формат відповіді сервера OCSP.", e);
	        }
		} catch (UnknownHostException e) {
			throw new CCX509OCSPException("Помилка з'єднання з сервером OCSP: "+e.getMessage(),e);
		} catch (IOException e) {
			throw new CCX509OCSPException("Помилка з'єднання з сервером OCSP: "+e.getMessage(),e);
		} catch (IllegalArgumentException e) {
			throw new CCX509OCSPException("Помилка з'єднання з сервером OCSP: "+e.getMessage(),e);
		}
	}


	@Override
	public CCX509RevokedInfo checkCertificate(CCX509Certificate cert, Date date) throws CCX509Exception {
		// Certificates that can sign OCSP responses or other certificates are not queried, and
		// neither are self-signed ones. A null result is returned for them, the same value as for
		// a good status.
		if ((cert.getCertificate().canOCSPSigning()) || (cert.getCertificate().canSignCerts())) {
			return null;
		}
		if (cert.getCertificate().isSelfSigned()) {
			return null;
		}
		
		CertificationPath certPath;
        certPath = this.x509Mgr.getCertPathBuilder().buildPath(cert);
        
        try {
            this.x509Mgr.getConfig().getCryptoConfig();

            // Takes the last entry of the CA list as the direct issuer, so the built path must
            // list CA certificates ending with the one that issued cert.
            CCX509Certificate issuerCert = (CCX509Certificate) certPath.getCACertList().get(certPath.getCACertList().size() - 1);
            final CCX509OCSPRequest req = new CCX509OCSPRequest(cert, issuerCert, date, true);
         
            final CCX509OCSPResponse resp = this.transact(req);

            // Zero is the OCSP status for a successful response; any other status is raised with
            // its numeric code.
            if(resp.get_status() != 0) {
                throw new CCX509OCSPException("Сервер OCSP повернув код помилки: " + resp.get_status());
            }
            
            DebugHelper.println("OCSP: Verifying response signature.");
            {
            	// Only a responder identified by key hash can be located; a responder identified
            	// by name gets no selector and is rejected here.
            	KeyIdentifier signerKeyId = resp.getSignerKeyID();
            	if (null == signerKeyId) {
            		throw new CCX509OCSPException("Підтримується ідентифікація видавця тільки за геш-функцією його відкритого ключа.");
            	}
            	CertificateSelector selector = new CertificateSelector(signerKeyId);
                CertificationPathBuilder pathBuilder = this.x509Mgr.getCertPathBuilder();
                CertificationPathBuilderParameters pathBuilderParams = pathBuilder.getParameters();
                // Adds the certificates embedded in the response to the path builder's parameters.
                // This lets the responder's path be built from certificates shipped in the reply.
                pathBuilderParams.addCertificates(resp.getCertificates());
                pathBuilder.setParameters(pathBuilderParams);
                CertificationPath ocspCertPath = pathBuilder.buildPath(selector);
                
                CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.OCSP;
                CertificationPathValidator pathValidator = this.x509Mgr.getCertPathValidator(op);
                // Validates the responder path for OCSP use at the response's producedAt time
                // rather than at the current time.
                pathValidator.validate(op, ocspCertPath, resp.getProducedAt());
                CCX509Certificate ocsp_cert = ocspCertPath.getUserCert();
                
                PublicKey pubKey = ocsp_cert.getPublicKey();
                // Checks the response signature with the public key of the end certificate of the
                // validated responder path.
                if (!resp.verify(pubKey)) {
    				throw new CCX509OCSPException("Недійсний цифровий підпис відповіді сервера OCSP");
    			}
    			DebugHelper.println("OCSP: signature verified.");
            }
			
            {
            	byte [] reqNonce = req.getNonce();
            	byte [] respNonce = resp.getNonce();
            	// The response nonce must be present and equal only when the request carried one.
            	// Without a request nonce, any response nonce is accepted.
            	if (reqNonce != null && (respNonce == null || (!DSTUUtils.equals(reqNonce, respNonce)))) {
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
            		throw new CCX509OCSPException("Неспівпадання випадкового параметра 'nonce' у відповіді сервера OCSP");
            	}
            }
            
            SingleResponse[] responses = resp.getResponses();
            
            SingleResponse rs = null;  
            
            // Matches single responses by serial number alone; if several share it, the last one
            // in the array wins.
            for (int i = 0; i < responses.length; i++) {
            	SingleResponse sr = responses[i];
            	CertID respCertId = sr.getCertID();
            	if (respCertId.getSerialNumber().getPositiveValue().equals(cert.getCertificate().getSerial())) {
            		rs = responses[i];
                }
            }

            // Проверка не прошла
            if (rs == null) {
            	throw new CCX509OCSPException("Не знайден запитуваний сертифікат у відповіді сервера OCSP.");
            }
            
            CertStatus certStatus = rs.getCertStatus();
            
            DebugHelper.println("OCSP: cerificate verification complete.");
            
    		// Tag 0 is the OCSP "good" status, tag 1 "revoked" and tag 2 "unknown"; any other tag
    		// is reported as unsupported.
    		if (certStatus.getTagNo() == 0) // Сертифікат не відкликаний
    		{
    			return null;
    		} else
    		if (certStatus.getTagNo() == 1) // Сертифікат відкликаний
    		{
    			// Tag 1 carries revocation time and reason, which are wrapped for the caller.
    			RevokedInfo ri = (RevokedInfo) certStatus.getStatus();
    			CCX509RevokedInfo revInfo = new CCX509RevokedInfo(ri);
    			return revInfo;
    		} else
    		if (certStatus.getTagNo() == 2) // Сервер не может проверить статус сертификата, потому что у него отсутсвует нужный СВС.
    		{
    			throw new CCX509OCSPException("Сервер OCSP не може перевірити статус сертифіката, тому що у нього відсутній потрібний СВС.");
    		} else
			{
				throw new CCX509OCSPException("Непідтримуваний тип запису про сертифікат у відповіді сервера OCSP: "+certStatus.getTagNo());
			}
            
        } catch (CCX509CertificateLoadException e) {
            // Adds a responder-certificate context to load errors; other CCX509Exception types
            // pass through unchanged.
            throw new CCX509CertificateLoadException("Помилка завантаження сертифіката сервера OCSP: " + e.getMessage(), e);
        }
	}
	
	@Override
	public void close() {
		// Clearing the field makes a second close() do nothing.
		if (this.connection!=null) {
			this.connection.close();
			this.connection = null;
		}
	}
}
