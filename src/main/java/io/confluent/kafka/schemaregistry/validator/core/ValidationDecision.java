package io.confluent.kafka.schemaregistry.validator.core;

/**
 * Represents the decision for validating/processing a schemaId/magic byte.
 *
 */
public enum ValidationDecision {
    /**
     * Continue with validation, stop checking other schemaIds
     */
    ACCEPT,

    /**
     * Drop this record, do not publish to output topic
     */
    REJECT,

    /**
     * A third outcome, distinct from ACCEPT and REJECT. Callers decide how it is handled.
     */
    RETRY
}
