/*
 * Handles GET /captcha/imageGenerator/{captchaValue} by drawing the path text with a new GCage
 * generator and returning the image bytes as an octet stream. Any failure is answered with a 500
 * carrying the exception message.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.github.cage.Cage;
import com.github.cage.GCage;

import java.io.ByteArrayOutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path(value = "/captcha")
public class CaptchaController {

	@GET
	@Path(value = "imageGenerator/{captchaValue}")
	@CacheHeader
	@Produces(value = "application/octet-stream")
	public Response getCaptcha(@PathParam(value = "captchaValue") String aCaptchaValue) {
		// A new generator is made for each request, so concurrent calls share nothing.
		Cage cage = new GCage();
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
			cage.draw(aCaptchaValue, os);
			return Response.ok()
					.entity(os.toByteArray())
					.build();
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseHelper.builder(e.getMessage())
					.status(Response.Status.INTERNAL_SERVER_ERROR)
					.build();
		}
	}

}
