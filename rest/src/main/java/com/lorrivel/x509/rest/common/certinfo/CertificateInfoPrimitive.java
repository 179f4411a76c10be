/*
 * Holds one labelled value and turns it into a JSON string, or JSON null, for the reflective walk
 * in IJsonComposite.
 */
package com.lorrivel.x509.rest.common.certinfo;

import javax.json.Json;
import javax.json.JsonValue;

public class CertificateInfoPrimitive implements IJsonPrimitive
{
    private final String description;
    private final Object value;

    public CertificateInfoPrimitive(Object aValue, String aDescription) {
        value = aValue;
        description = aDescription;
    }
    @Override
    public JsonValue getJsonValue() {
        // A null label, a null value or a value whose text is empty yields JSON null, so the
        // empty-string defaults used elsewhere appear as null.
        if(description == null ||
            value == null ||
            value.toString().isEmpty())
            return JsonValue.NULL;

        // Any other value is emitted as a JSON string of its toString(), so a Boolean true becomes
        // "true" and not a JSON boolean.
        return Json
                .createObjectBuilder()
                .add("value", getValue().toString())
                .build()
                .getJsonString("value");
    }
    @Override
    public String getDescription() {
        return description;
    }
    public Object getValue() {
        return value;
    }
}
