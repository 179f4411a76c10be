/*
 * Produces the SessionInfo used to open the server session.
 */
package com.jalrero.cloud.barscryptor.client.service;

import com.jalrero.cloud.barscryptor.client.domain.SessionInfo;

public interface SessionInfoService {

    SessionInfo getSessionInfo() throws Exception;
}
