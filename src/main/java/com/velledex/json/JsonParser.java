package com.velledex.json;

/**
 * Reads and writes JSON: the program's one JSON service.
 */
public interface JsonParser extends JsonDecoder {

    /**
     * The JSON text of value: an object's non-null fields as members, collections and arrays as
     * arrays, maps as objects, enums by name.
     */
    String toJson(Object value);
}
