/*
 * Brings the agent's window forward on request: popupUi checks the model, calls its popupUi and
 * answers a localized confirmation.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Lets a page bring the agent's window to the front (for example before the user logs in).
 */
@Path("/ui")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public class UiSupportController {

    @POST
    @Path("/popup")
    public Response popupUi() {
        IModel m = ServiceManager.getModel();
        // A model that isn't STARTED and a model that isn't an ISjwsaModel get the same
        // model-unavailable answer.
        if (m.getState() != IService.EServiceState.STARTED || !(m instanceof ISjwsaModel)) {
            return ResponseHelper.getModelServiceUnavailable();
        }
        ((ISjwsaModel) m).popupUi();
        // The confirmation is sent and logged once popupUi returns; nothing about its outcome is
        // checked.
        String lMessage = ResourceHelper.getInstance().getLocalizedString(UiSupportController.class, "popupUiOk");
        LoggerHelper.getLogger().info(lMessage);
        return ResponseHelper.builder(lMessage).build();
    }
}
