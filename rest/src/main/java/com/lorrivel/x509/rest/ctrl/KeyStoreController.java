/*
 * Gives a ticket its key container in one of two ways: as Base64 bytes posted in the body, or as a
 * file path the user picks in the agent's file dialog. Both write into the ticket's context, the
 * first as data and the second as a path, and neither opens the container.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IPcsModel;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.Collections;
import java.util.Optional;

import javax.json.JsonObject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The key container of a ticket: its tasks open it with the password each request gives them.
 */
@Path("/{v:ticket|context}/{uuid}/keyStore")
@Produces("application/json;charset=utf-8")
public class KeyStoreController extends TicketAwareCtrl {

    private static final String BASE64_DATA = "base64Data";

    /**
     * {"base64Data": ...}: the key container file itself.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response uploadKeyStore(JsonObject aObj) {
        checkModelAndTmServiceState();
        // A null body is checked as an empty map, so it is reported like a body without
        // base64Data.
        checkParametersPresenceInJson(aObj == null ? Collections.emptyMap() : aObj, Collections.singletonList(BASE64_DATA));
        ITicket ticket = getTicket();
        // The Base64 text is decoded before storing; since the container is not opened here, a
        // wrong file only shows when a task uses it.
        ticket.getContext().setKeyStoreData(extractBase64Data(aObj.getString(BASE64_DATA)));
        String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "keyStoreUploaded");
        logger.info(getLogMessage(lMessage));
        return ResponseHelper.builder(lMessage).build();
    }

    /**
     * The user chooses the key container in the agent's window; 403 when the choice is cancelled.
     */
    @POST
    @Path("/chooser")
    public Response chooseKeyStore() {
        checkModelAndTmServiceState();
        ITicket ticket = getTicket();
        // get() returns only once the user picks a file or cancels, so the HTTP request stays open
        // meanwhile; the test answers the dialog while its request waits.
        Optional<String> path = ((IPcsModel) ServiceManager.getModel()).getKeyContainerChooser().get();
        if (!path.isPresent()) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "keyStoreNotChosen");
            logger.warn(getLogMessage(lMessage));
            return ResponseHelper.builder(lMessage).status(Response.Status.FORBIDDEN).build();
        }
        // Only the path is kept here; the file itself is not read in this method.
        ticket.getContext().setKeyStorePath(path.get());
        String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "keyStoreChosen");
        logger.info(getLogMessage(lMessage));
        return ResponseHelper.builder(lMessage).build();
    }
}
