/*
 * Exposes a POST and a DELETE on /personalKeysSession that switch the shared model into and out of
 * working under a personal key. The POST refuses while the model's dedicated crypto context flag
 * is not empty. It then checks the requested CA id against the model's CA configurations and
 * stores the key storage, password, certificate path and CA id on the model. Next it builds a
 * crypto context from the model's factory and runs certificate maintenance on it. Only if that
 * succeeds is startUsingPersonalKeys called; any failure resets the stored settings to empty
 * strings and sets the flag back to true. The DELETE calls terminateUsingPersonalKeys whenever the
 * model is started and is an ISjwsaModel.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.certmaintenance.ICertificateMaintainer;
import com.lorrivel.x509.rest.common.certmaintenance.SimpleCertificateMaintainer;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.json.JsonObject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;

/**
 * REST контроллер для организации сеансов работы под личным ключом. 
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class PersonalKeysController {
	
	/**
	 * Начинает вести работу приложения от имени личного ключа.
	 * 
	 * @param aServletContext контекст сервлета.
	 * @param aHeaders заголовки HTTP-запроса.
	 * @param aRequest данные HTTP-запроса.
	 * @param aObj JSON-объект, содержащий данные для авторизации.
	 * @return ответ на запрос.
	 */
	@POST
	@Path("/personalKeysSession")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response startPersonalKeysSession(@Context ServletContext aServletContext,
	                                         @Context HttpHeaders aHeaders,
	                                         @Context HttpServletRequest aRequest,
	                                         JsonObject aObj) { 
		
		IModel m = ServiceManager.getModel();
		Logger logger = LoggerHelper.getLogger();
		// Falls back to noname when the request has no Origin header; otherwise the header's value
		// list is logged as its toString renders it.
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" :
		                aHeaders.getRequestHeader("Origin").toString();
		String lMessage = ResourceHelper.getInstance().
		                  getLocalizedString(this.getClass(), "requestToStartUsingPersonalKeys");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
		
		// This check runs before the body is looked at, so while a session is held a second POST
		// is refused with INTERNAL_SERVER_ERROR even when its body is missing.
		if (!m.isEmptyDedicatedCryptoContextFlag()) {
			String failureCause = ResourceHelper.getInstance().
			                      getLocalizedString(this.getClass(), "personalServiceAlreadyUsingPersonalKeys");
			lMessage = ResourceHelper.getInstance().
			           getLocalizedString(this.getClass(), "requestToStartUsingPersonalKeysHasntBeenPerformed");
			logger.warn(LoggerMessage.builder(lMessage).uri(origin).
			            message(failureCause).build().getFormattedMessage());
			return ResponseHelper.builder(lMessage).
			                      status(Response.Status.INTERNAL_SERVER_ERROR).
			                      failureCause(failureCause).build(); 
		} // if
		
		if (aObj != null) {
			
			if ((m.getState() == IService.EServiceState.STARTED) && (m instanceof ISjwsaModel)) {
				ISjwsaModel sjwsaModel = (ISjwsaModel)m;
				// getString with a default returns the default both when the key is absent and
				// when its value is not a JSON string, so missing fields become empty strings;
				// only certificatePath defaults to null.
				String keyStorage = aObj.getString("keyStorage", "");
				String keyStoragePassword = aObj.getString("keyStoragePassword", "");
				String certificatePath = aObj.getString("certificatePath", null);
				String caId = aObj.getString("caId", "");
				boolean allowLogin = true;
				
				List<String> failureCauses = new ArrayList<>(2);
				// An empty or missing caId passes only if some configured CA has an empty id; a
				// failed match stops the request before any model setting is changed.
				boolean isCaIdValid = m.getCaConfigCollection().stream().
				                        anyMatch(c -> c.getId().equals(caId));
				if (!isCaIdValid) {
					failureCauses.add(String.format(ResourceHelper.getInstance().
					                                getLocalizedString(this.getClass(), "wrongCaIdentifier"), caId));
					
					lMessage = ResourceHelper.getInstance().
					           getLocalizedString(this.getClass(), "requestToStartUsingPersonalKeysHasntBeenPerformed");
					logger.warn(LoggerMessage.builder(lMessage).uri(origin).
					            messages(failureCauses).build().getFormattedMessage());
					return ResponseHelper.builder(lMessage).
					                      status(Response.Status.INTERNAL_SERVER_ERROR).
					                      failureCauses(failureCauses).build();
				} // if
				
				// From here on the model is changed, so every failure path below undoes these
				// settings and restores the flag.
				m.setKeyStorage(keyStorage);
				m.setKeyStoragePassword(keyStoragePassword);
				m.setCurrentCaConfig(caId);
				// A null certificate path is stored as an empty string, the same value the
				// rollback writes.
				if (certificatePath == null) {
					m.setKeyCertificate("");
				} else {
					m.setKeyCertificate(certificatePath);
				} // if
				
				// The flag is cleared before the context is built and set back to true on each
				// failure below, so it stays false only after a successful start.
				m.setEmptyDedicatedCryptoContextFlag(false);
				ICryptoContextFactory ccf = m.getCryptoContextFactory();
				
				// The context serves only the maintenance check and is closed by
				// try-with-resources before the catch block or the following step runs.
				try (CCX509Context cc = (CCX509Context)ccf.createContext().getBaseInstance()) {
					ICertificateMaintainer cm = new SimpleCertificateMaintainer(cc, null);
					// A false result rolls back without adding a failure cause, so the error
					// response then carries an empty cause list.
					if (!cm.performMaintenance()) {
						m.setKeyStoragePassword("");
						m.setKeyStorage("");
						m.setKeyCertificate("");
						m.setEmptyDedicatedCryptoContextFlag(true);
						allowLogin = false;
					} // if 
				} catch (Exception e) {
					failureCauses.add(ResourceHelper.getInstance().
					                  getLocalizedString(this.getClass(), "cantCreateCryptoContext"));
					
					// Uses the generic network message for a MalformedURLException or for a
					// message made only of lowercase Latin letters and the characters . , ; ! For
					// example, timeout matches, while Connection refused does not (capital letter
					// and space) and is passed through as its own cause after the stack trace is
					// printed.
					if ((e instanceof MalformedURLException) ||
						((e.getMessage() != null) && e.getMessage().matches("[a-z\\.,;!]+"))) {
						failureCauses.add(ResourceHelper.getInstance().
						                  getLocalizedString(this.getClass(), "undefinedNetworkError"));
					} else {
						e.printStackTrace();
						if (e.getMessage() != null) {
							failureCauses.add(e.getMessage());
						} // if
					} // if
						
					// Same rollback as for failed maintenance, which returns the model to the
					// state the opening check lets through.
					m.setKeyStoragePassword("");
					m.setKeyStorage("");
					m.setKeyCertificate("");
					m.setEmptyDedicatedCryptoContextFlag(true);
					allowLogin = false;
				} // try
				
				if (!allowLogin) {
					lMessage = ResourceHelper.getInstance().
					           getLocalizedString(this.getClass(), "requestToStartUsingPersonalKeysHasntBeenPerformed");
					logger.warn(LoggerMessage.builder(lMessage).uri(origin).
					            messages(failureCauses).build().getFormattedMessage());
					return ResponseHelper.builder(lMessage).
					                      status(Response.Status.INTERNAL_SERVER_ERROR).
					                      failureCauses(failureCauses).build(); 
				} // if
				
				// Reached only when the CA id was valid and maintenance completed, so the model is
				// switched using the settings stored above.
				sjwsaModel.startUsingPersonalKeys();
				
				lMessage = ResourceHelper.getInstance().
							getLocalizedString(this.getClass(), "requestToStartUsingPersonalKeysHasBeenPerformed");
				logger.warn(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
				return ResponseHelper.builder(lMessage).build();
				
			} else {
				// Used when a body was sent but the model is not started or is not an ISjwsaModel;
				// the model settings are left untouched in that case.
				return ResponseHelper.getModelServiceUnavailable();
			} // if
			
		} else {
			lMessage = ResourceHelper.getInstance().
					   getLocalizedString(this.getClass(), "noJsonObjectWithAdditionalData");
			logger.warn(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(lMessage).
			                      status(Response.Status.BAD_REQUEST).build();
		} // if
		
	} // startPersonalKeysSession()
	
	/**
	 * Завершает использование личного ключика.
	 * 
	 * @param aServletContext контекст сервлета.
	 * @param aHeaders заголовки HTTP-запроса.
	 * @return ответ на запрос.
	 */
	@DELETE
	@Path("/personalKeysSession")
	@CacheHeader
	public Response terminatePersonalKeysSession(@Context ServletContext aServletContext,
	                                             @Context HttpHeaders aHeaders) {
		
		IModel m = ServiceManager.getModel();
		Logger logger = LoggerHelper.getLogger();
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" :
		                aHeaders.getRequestHeader("Origin").toString();
		
		String lMessage = ResourceHelper.getInstance().
		                  getLocalizedString(this.getClass(), "requestToTerminateUsingPersonalKeys");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
		
		// Unlike the POST, no flag check is made, so termination is requested even when no
		// personal key session was started.
		if ((m.getState() == IService.EServiceState.STARTED) && (m instanceof ISjwsaModel)) {
			ISjwsaModel sjwsaModel = (ISjwsaModel)m;
			sjwsaModel.terminateUsingPersonalKeys();
			
			lMessage = ResourceHelper.getInstance().
			           getLocalizedString(this.getClass(), "requestToTerminateUsingPersonalKeysOk");
			logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());	
			return ResponseHelper.builder(lMessage).build();
			
		} else {
			return ResponseHelper.getModelServiceUnavailable();
		} // if
		
	} // terminatePersonalKeysSession()

} // PersonalKeysController
