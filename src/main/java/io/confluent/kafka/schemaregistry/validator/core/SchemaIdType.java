package io.confluent.kafka.schemaregistry.validator.core;

/**
 * Where a record carries its schema ID.
 */
public enum SchemaIdType {
    /**
     * The schema ID is in a record header.
     */
    HEADER,

    /**
     * The schema ID is in the payload, after the magic byte.
     */
    PAYLOAD,

    /**
     * The record carries no schema ID.
     */
    NONE
}
