/*
 * Defines the description/value pair that wraps each serialized field.
 */
package com.lorrivel.x509.rest.common.certinfo;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public interface IJsonPrimitive
{
    public String getDescription();
    public JsonValue getJsonValue();
    default public JsonObject getJsonObject() {
        JsonObjectBuilder job = Json.createObjectBuilder();
        // JSON-P rejects a null string here, so getDescription must not return null.
        job.add("description", getDescription());
        job.add("value", getJsonValue());
        return job.build();
    }
}
