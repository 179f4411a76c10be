/*
 * Gives an implementing class a JSON object built from its own fields by reflection, recursing
 * through nested composites.
 */
package com.lorrivel.x509.rest.common.certinfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public interface IJsonComposite extends IJsonPrimitive
{
    default public JsonValue getJsonValue() {
        JsonObjectBuilder job = Json.createObjectBuilder();
        // Only fields declared by the concrete class are read, not inherited ones, and reflection
        // returns them in no particular order.
        List<Field> fieldList = Arrays.asList(getClass().getDeclaredFields());
        for(Field f : fieldList) {
            if(IJsonPrimitive.class.isAssignableFrom(f.getType())) {
                try {
                    f.setAccessible(true);
                    IJsonPrimitive jp = (IJsonPrimitive) f.get(this);
                    // The key is the field's Java name, and the value is that field's
                    // description/value pair; a nested composite recurses through this method.
                    job.add(f.getName(), jp.getJsonObject());
                    f.setAccessible(false);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return job.build();
    }
}
