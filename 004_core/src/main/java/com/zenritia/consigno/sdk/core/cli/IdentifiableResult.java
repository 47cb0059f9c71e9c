/*
 * Base for results that each get a random UUID string at construction, serialized as "id".
 */
package com.zenritia.consigno.sdk.core.cli;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public abstract class IdentifiableResult {

    @JsonProperty("id")
    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }
}
