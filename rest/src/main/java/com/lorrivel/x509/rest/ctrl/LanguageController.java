/*
 * Reads and changes the locale of ResourceHelper, the source of every localized message and window
 * text; a change is global to the agent, not kept per client.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.Arrays;
import java.util.Locale;

import javax.json.Json;
import javax.json.JsonObject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The language of the agent's messages and windows: uk, ru or en.
 */
@Path("/language")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public class LanguageController {

    private static final String[] LANGUAGES = {"uk", "ru", "en"};

    @GET
    @CacheHeader
    public Response getLanguage() {
        // Only the language part is returned, so the uk_UA locale set below answers uk.
        return Response.ok(Json.createObjectBuilder().add("language", ResourceHelper.getInstance().getLocale().getLanguage()).build()).build();
    }

    /**
     * {"language": "uk"|"ru"|"en"}; the windows change with it.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setLanguage(JsonObject aObj) {
        // A null body, a missing key or a non-string value all give null, which the check below
        // rejects.
        String language = aObj == null ? null : aObj.getString("language", null);
        if (!Arrays.asList(LANGUAGES).contains(language)) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(LanguageController.class, "wrongLanguage");
            LoggerHelper.getLogger().warn(lMessage);
            // The message is a format pattern that receives the allowed codes, joined as uk, ru,
            // en.
            return ResponseHelper.builder(String.format(lMessage, String.join(", ", LANGUAGES)))
                    .status(Response.Status.BAD_REQUEST).build();
        }
        // The country is always UA, so en becomes en_UA; every later request sees the new locale,
        // which is why the test switching to en restores uk in a finally block.
        ResourceHelper.getInstance().setLocale(new Locale(language, "UA"));
        // Fetched after setLocale, so the confirmation is already in the new language.
        String lMessage = ResourceHelper.getInstance().getLocalizedString(LanguageController.class, "languageSet");
        LoggerHelper.getLogger().info(lMessage);
        return ResponseHelper.builder(lMessage).build();
    }
}
