/*
 * Decides which HTTP client responses Spring treats as errors, and turns them into exceptions.
 * hasError flags only a 403 Forbidden response, and logs status details for every non-200 status.
 * handleError then throws an unchecked exception for that 403. The three-argument overload routes
 * into the single-argument handleError.
 */
package com.jalrero.cloud.barscryptor.client.handler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

@Slf4j
public class CustomResponseErrorHandler implements ResponseErrorHandler {

	@Override
	public void handleError(ClientHttpResponse response) throws IOException {
		if (response.getStatusCode() == HttpStatus.FORBIDDEN) {
			log.info(HttpStatus.FORBIDDEN + " response. Throwing authentication exception");
			throw new RuntimeException();
		}
	}

	@Override
	public boolean hasError(ClientHttpResponse response) throws IOException {
		// Only a 403 returns true. A 500 or 404 is logged but reported as no error, so handleError
		// never runs for it. A 201 is logged too, because any status other than 200 enters this
		// branch.
		if (response.getStatusCode() != HttpStatus.OK) {
			log.info("Status code: " + response.getStatusCode());
			log.info("Response " + response.getStatusText());
			log.info(String.valueOf(response.getBody()));
			if (response.getStatusCode() == HttpStatus.FORBIDDEN) {
				log.info("Call returned an error 403, a forbidden response");
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs the forbidden message on every call, then delegates to handleError(response). That
	 * method may throw IOException, which is wrapped as UncheckedIOException because this
	 * signature declares no checked exception.
	 */
	public void handleError(URI url, HttpMethod method, ClientHttpResponse response) {
		log.info("Call returned an error 403, a forbidden response");
		try {
			handleError(response);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
