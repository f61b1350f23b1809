package com.velledex.json;

import java.util.LinkedList;

/**
 * Reads JSON text. Malformed text is refused with IllegalArgumentException, except where a method
 * says otherwise.
 */
public interface JsonDecoder {

    /**
     * Malformed text, or text that is not an array, is logged and gives an empty array.
     */
    JsonArray parseArray(String json);

    /**
     * Binds the JSON text to a new instance of type: object members to fields of the same name.
     */
    <T> T fromJson(String json, Class<T> type);

    /**
     * Binds a JSON array to a list of elementType.
     */
    <T> LinkedList<T> fromJsonList(String json, Class<T> elementType);
}
