// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.inviu.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/** The JSON mapper for the server's DTOs: a bean without properties writes as {}, a single value reads as a one-element array. */
public class InviuObjectMapper extends ObjectMapper {
    public InviuObjectMapper() {
        configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
    }
}
