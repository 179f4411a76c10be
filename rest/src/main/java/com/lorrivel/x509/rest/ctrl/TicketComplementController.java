/*
 * Creates tickets through a POST on /ticket or /context, since the path template matches either
 * name. The shared static createTicket checks that the model and the task manager are both
 * started. It then builds a Ticket bound to the task manager with an optional UUID, saves it in
 * the model and returns its context id in the response.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.Ticket;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.UUID;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.slf4j.Logger;

/**
 * REST-контроллер билета дополнительно. 
 */
@Path("/{v:ticket|context}")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
@RequestScoped
@SuppressWarnings("javadoc")
public class TicketComplementController extends TicketAwareCtrl {
	
	// Создает и сохраняет билет; при отсутствии или некорректности aUuid идентификатор не задается.
	static Response createTicket(String aClientUrl, String aUuid) {
				
		IModel m = ServiceManager.getModel();
		ITaskManager tm = ServiceManager.getTaskManager();
		Logger logger = LoggerHelper.getLogger();
		String lMessage = ResourceHelper.getInstance().
				          getLocalizedString(TicketComplementController.class, "requestToGetServiceStatus");
		logger.info(LoggerMessage.builder(lMessage).uri(aClientUrl).build().getFormattedMessage());
		
		if (m.getState() != IService.EServiceState.STARTED) {
			return ResponseHelper.getModelServiceUnavailable();
		} // if
		
		if (tm.getState() != IService.EServiceState.STARTED) {
			return ResponseHelper.getTaskManagerServiceUnavailable();
		} // if
		
		UUID uuid;
		
		// UUID.fromString throws for null or malformed input; both cases are caught and leave uuid
		// null, so the ticket is created without a caller-chosen id.
		try {
			uuid = UUID.fromString(aUuid);
		} catch (Exception e) {
			uuid = null;
		} // try
		
		ITicket ticket = new Ticket(tm, uuid);
		m.saveTicket(ticket);
				
		String message = ResourceHelper.getInstance().
				         getLocalizedString(TicketComplementController.class, "sessionCreated");
		// The id that is logged and returned is read from the ticket's context after saving, not
		// taken from aUuid.
		logger.info(LoggerMessage.builder(message).ticketUuid(ticket.getContext().getId().toString()).
		            uri(aClientUrl).build().getFormattedMessage());
		return ResponseHelper.builder(message).
		                      ticketUuid(ticket.getContext().getId().toString()).build();
		
	} // createTicket()

	/**
	 * Always passes null, so the created ticket never takes an id from the request; the inherited
	 * client URL is used only for logging.
	 */
	@POST
	public Response createTicketWithoutUuid(@Context HttpHeaders aHeaders) {
		return createTicket(getClientUrl(), null);
	} // createTicketWithoutUuid()
		
	
} // TicketComplementController
