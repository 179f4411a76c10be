/*
 * Provides diagnostic endpoints under /test: a JSON round trip, a plain-text liveness string, and
 * an upload and download pair for a single file. The upload stores the bytes and the file name as
 * servlet context attributes, which every request of the application shares. The download serves
 * them back, so each upload replaces the previous one and a download before any upload gets
 * NOT_FOUND.
 */
package com.lorrivel.x509.rest.ctrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Контроллер тестов.
 */
@Path("/test")
public class TestController {
	
	/**
	 * Проверка обмена JSON-данными между клиентом и сервером.
	 * @param params тело HTTP запроса. 
	 * @return статус запроса.
	 */
	@POST
	@Path("/json")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createTs(JsonObject params) {
		
        
		// getOrDefault with a null default yields null for an absent key, which string
		// concatenation prints as null; present values print in their JSON form.
		System.out.println("param1: " + params.getOrDefault("param1", null));
		System.out.println("param2: " + params.getOrDefault("param2", null));
		
		JsonObject obj = Json.createObjectBuilder().
		                      add("status", "success").build();
		System.out.println(obj.toString());
		
		// The reply is always status success, whatever the parameters held.
		return Response.ok(obj.toString(), MediaType.APPLICATION_JSON).build();
		
	} // createTs()
	
	/**
	 * Проверка состояния работы сервиса.
	 * 
	 * @return состояние сервиса.
	 */
	@GET
	@Path("/status")
	@Produces(MediaType.TEXT_PLAIN)
	public String test() {
		return "JWSCA Web Service is alive.";
	} // test()
	
	/**
	 * Принимает загружаемый файл, сохраняет его в контексте сервлета и возвращает его размер.
	 *  
	 * @param aServletContext контекст сервлета.
	 * @param uploadedInputStream поток данных.
	 * @param fileDetail детали загруженного файла.
	 * @return размер загруженных данных.
	 */
	@POST
	@Path("/data")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_PLAIN)
	public Response uploadTest(@Context ServletContext aServletContext,
	                           @FormDataParam("uploadfile") InputStream uploadedInputStream,
	                           @FormDataParam("uploadfile") FormDataContentDisposition fileDetail) {
		
		
		System.out.println(fileDetail.getFileName());
		byte[] readBuffer = new byte[1024];
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			// Reads up to 1024 bytes at a time until read returns -1 at the end of the stream; a
			// 2500-byte file takes reads of 1024, 1024 and 452, and the response body is 2500.
			for (int rc = uploadedInputStream.read(readBuffer); rc > 0; rc = uploadedInputStream.read(readBuffer)) {
				baos.write(readBuffer, 0, rc);
			} // for
			// Bytes and name are stored as separate attributes, and the download needs both.
			aServletContext.setAttribute("fileData", baos.toByteArray());
			aServletContext.setAttribute("fileName", fileDetail.getFileName());
			return Response.ok(String.valueOf(baos.size()), MediaType.TEXT_PLAIN).build();
		} catch (IOException e) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
			                entity("some error").build();
		} // try
		
	} // uploadTest()
	
	/**
	 * Возвращает загруженный файл.
	 * 
	 * @param aServletContext контекст сервлета.
	 * @return загруженный файл.
	 */
	@GET
	@Path("/data")
	@Produces("application/octet-stream")
	public Response downloadTest(@Context ServletContext aServletContext) {
		
		byte[] fileData = (byte[])aServletContext.getAttribute("fileData"); 
		String fileName = (String)aServletContext.getAttribute("fileName");  
		
		if ((fileData != null) && (fileName != null)) {
			// The lambda captures the array read at request time, so a later upload does not
			// change a response that is already streaming.
			StreamingOutput fileStream = output -> {
				try {
					output.write(fileData);
					output.flush();
				} catch (Exception e) {
					throw new WebApplicationException(e);
				} // try
			};
			return Response.ok(fileStream, "application/octet-stream").
                    header("content-disposition","attachment; filename = " + quoteFileName(fileName)).build();
		} else {
			return Response.status(Response.Status.NOT_FOUND).
			                entity("File have not downloaded.").build();
		} // if
		
	} // downloadTest()
	
	/**
	 * Формирует значение параметра filename заголовка Content-Disposition в виде строки в кавычках.
	 * 
	 * @param aFileName имя файла.
	 * @return имя файла в кавычках.
	 */
	private static String quoteFileName(String aFileName) {
		// Drops ISO control characters, backslash-escapes quotes and backslashes, and wraps the
		// result in double quotes; for a"b\c the output is "a\"b\\c". The capacity is only a
		// starting size and grows when escapes are added.
		StringBuilder sb = new StringBuilder(aFileName.length() + 2).append('"');
		for (char ch : aFileName.toCharArray()) {
			if (Character.isISOControl(ch)) {
				continue;
			} // if
			if ((ch == '"') || (ch == '\\')) {
				sb.append('\\');
			} // if
			sb.append(ch);
		} // for
		return sb.append('"').toString();
	} // quoteFileName()

} // TestController
