/*
 * Counts validation outcomes and Schema Registry errors on Kafka metrics sensors. The twelve
 * public slots start empty and are filled by other code. Until a slot holds a Sensor, calls routed
 * to it are dropped without error. Record, rejected and retry calls pick one of three sensors by
 * where the schema ID was found (HEADER, PAYLOAD or NONE), while each error call feeds one fixed
 * sensor, and every path ends in incrementSensor.
 */
package io.confluent.kafka.schemaregistry.validator.core;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.common.metrics.Sensor;

/**
 * Default implementation that records to Kafka metrics sensors.
 *
 * This implementation is thread-safe.
 */
public final class SensorValidationMetricsRecorder implements ValidationMetricsRecorder {

    /**
     * Each slot may be set or cleared at any time, and AtomicReference makes a newly set Sensor
     * visible to recording threads without locking.
     */
    public final AtomicReference<Sensor> connectionErrorsSensor = new AtomicReference<>();
    public final AtomicReference<Sensor> clientErrorsSensor = new AtomicReference<>();
    public final AtomicReference<Sensor> serverErrorsSensor = new AtomicReference<>();
    public final AtomicReference<Sensor> headerRecordSensor = new AtomicReference<>();
    public final AtomicReference<Sensor> payloadRecordSensor = new AtomicReference<>();
    public final AtomicReference<Sensor> noneRecordSensor = new AtomicReference<>();
    public final AtomicReference<Sensor> headerRejectedSensor = new AtomicReference<>();
    public final AtomicReference<Sensor> payloadRejectedSensor = new AtomicReference<>();
    public final AtomicReference<Sensor> noneRejectedSensor = new AtomicReference<>();
    public final AtomicReference<Sensor> headerRetrySensor = new AtomicReference<>();
    public final AtomicReference<Sensor> payloadRetrySensor = new AtomicReference<>();
    public final AtomicReference<Sensor> noneRetrySensor = new AtomicReference<>();

    @Override
    public void recordRecord(SchemaIdType schemaIdType) {
        // A null schemaIdType throws NullPointerException here, as Java enum switches do. Any
        // other constant falls to default and counts nothing.
        switch (schemaIdType) {
            case HEADER:
                incrementSensor(headerRecordSensor);
                break;
            case PAYLOAD:
                incrementSensor(payloadRecordSensor);
                break;
            case NONE:
                incrementSensor(noneRecordSensor);
                break;
            default:
                // No sensor to record for this type
                break;
        }
    }

    @Override
    public void recordRejected(SchemaIdType schemaIdType) {
        switch (schemaIdType) {
            case HEADER:
                incrementSensor(headerRejectedSensor);
                break;
            case PAYLOAD:
                incrementSensor(payloadRejectedSensor);
                break;
            case NONE:
                incrementSensor(noneRejectedSensor);
                break;
            default:
                // No sensor to record for this type
                break;
        }
    }

    @Override
    public void recordRetry(SchemaIdType schemaIdType) {
        switch (schemaIdType) {
            case HEADER:
                incrementSensor(headerRetrySensor);
                break;
            case PAYLOAD:
                incrementSensor(payloadRetrySensor);
                break;
            case NONE:
                incrementSensor(noneRetrySensor);
                break;
            default:
                // No sensor to record for this type
                break;
        }
    }

    @Override
    public void recordConnectionError() {
        incrementSensor(connectionErrorsSensor);
    }

    @Override
    public void recordClientError() {
        incrementSensor(clientErrorsSensor);
    }

    @Override
    public void recordServerError() {
        incrementSensor(serverErrorsSensor);
    }

    /**
     * Safely increment a sensor if it exists.
     */
    private static void incrementSensor(AtomicReference<Sensor> atomicSensor) {
        // Reading the reference once into a local keeps the null check and the record call on the
        // same Sensor, even if another thread swaps the slot in between.
        Sensor sensor = atomicSensor.get();
        if (sensor != null) {
            // Records a value of 1.0, so each sensor counts calls rather than sizes.
            sensor.record();
        }
    }
}
