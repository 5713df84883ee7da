package io.confluent.kafka.schemaregistry.validator.core;

/**
 * Records validation metrics per schema ID.
 *
 * This interface abstracts metrics recording to allow different implementations
 * (e.g., Kafka metrics, no-op) and makes unit testing easier.
 */
public interface ValidationMetricsRecorder {

    /**
     * No-op implementation that does nothing.
     */
    ValidationMetricsRecorder NOOP =  new ValidationMetricsRecorder() {
        // Every method ignores its argument, so a null schemaIdType is accepted here. In
        // SensorValidationMetricsRecorder the switch would throw on it.
        @Override
        public void recordRecord(SchemaIdType schemaIdType) {
        }

        @Override
        public void recordRejected(SchemaIdType schemaIdType) {
        }

        @Override
        public void recordRetry(SchemaIdType schemaIdType) {
        }

        @Override
        public void recordConnectionError() {
        }

        @Override
        public void recordClientError() {
        }

        @Override
        public void recordServerError() {
        }
    };

    /**
     * Record that a message was recorded.
     *
     * @param schemaIdType The schema type
     */
    void recordRecord(SchemaIdType schemaIdType);

    /**
     * Record that a message was rejected.
     *
     * @param schemaIdType The schema type
     */
    void recordRejected(SchemaIdType schemaIdType);

    /**
     * Record that a message was retried.
     *
     * @param schemaIdType The schema type
     */
    void recordRetry(SchemaIdType schemaIdType);

    // Global error metrics

    /**
     * Record a connection error to Schema Registry.
     */
    void recordConnectionError();

    /**
     * Record a client error from Schema Registry.
     */
    void recordClientError();

    /**
     * Record a server error from Schema Registry.
     */
    void recordServerError();
}
