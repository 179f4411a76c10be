/*
 * Answers two lists a page needs before a key session: the CA configurations held by the model and
 * the names of the connected tokens.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.X509CryptoContainerHelper;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * What a page needs to start a key session (personalKeysSession): the CA configurations (caId)
 * and the connected tokens (keyStorage names, passive "#. " and active "@. ").
 */
@Path("/keySupport")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public class KeySupportController {

    @GET
    @Path("/caConfigs")
    @CacheHeader
    public Response getCaConfigs() {
        // Only this list needs the model, so only this method answers the model-unavailable
        // response when the model isn't STARTED.
        IModel m = ServiceManager.getModel();
        if (m.getState() != IService.EServiceState.STARTED) {
            return ResponseHelper.getModelServiceUnavailable();
        }
        JsonArrayBuilder jab = Json.createArrayBuilder();
        // Each configuration becomes one object of caId, caName and caManufacturer, in the
        // collection's order.
        m.getCaConfigCollection().forEach(c -> jab.add(Json.createObjectBuilder()
                .add("caId", c.getId()).add("caName", c.getName()).add("caManufacturer", c.getManufacturer())));
        return Response.ok(jab.build()).build();
    }

    @GET
    @Path("/tokens")
    @CacheHeader
    public Response getTokens() {
        JsonArrayBuilder jab = Json.createArrayBuilder();
        // Passive tokens are listed first and active ones after, in one flat array, so only the
        // name prefixes tell them apart; the model state is not checked here.
        for (boolean active : new boolean[] {false, true}) {
            for (String token : X509CryptoContainerHelper.getConnectedTokenList(active)) {
                jab.add(token);
            }
        }
        return Response.ok(jab.build()).build();
    }
}
