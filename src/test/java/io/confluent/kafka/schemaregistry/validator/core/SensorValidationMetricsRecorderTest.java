/*
 * Checks that SensorValidationMetricsRecorder sends each recording call to the sensor in its
 * matching AtomicReference field, and drops calls whose reference is empty. The tests attach real
 * Kafka sensors with a cumulative count to those fields, make calls, then read the counts back
 * through names, whose positions follow attach order.
 */
package io.confluent.kafka.schemaregistry.validator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.CumulativeCount;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SensorValidationMetricsRecorderTest {

    /**
     * A fresh registry for each test, since JUnit makes a new instance for each test method.
     */
    private final Metrics metrics = new Metrics();
    private final SensorValidationMetricsRecorder recorder = new SensorValidationMetricsRecorder();
    private final List<MetricName> names = new ArrayList<>();

    @AfterEach
    void closeMetrics() {
        metrics.close();
    }

    /**
     * Registers a counting sensor as name plus -total in group validation and puts it in the
     * recorder's reference, which is how a recorder field gets its sensor.
     */
    private void attach(AtomicReference<Sensor> ref, String name) {
        Sensor sensor = metrics.sensor(name);
        MetricName metricName = metrics.metricName(name + "-total", "validation");
        sensor.add(metricName, new CumulativeCount());
        ref.set(sensor);
        names.add(metricName);
    }

    private double count(int index) {
        return (Double) metrics.metric(names.get(index)).metricValue();
    }

    @Test
    void eachCallReachesItsOwnSensor() {
        // Insertion order keeps attach order, run order and the names list aligned by position.
        Map<Runnable, AtomicReference<Sensor>> calls = new LinkedHashMap<>();
        calls.put(() -> recorder.recordRecord(SchemaIdType.HEADER), recorder.headerRecordSensor);
        calls.put(() -> recorder.recordRecord(SchemaIdType.PAYLOAD), recorder.payloadRecordSensor);
        calls.put(() -> recorder.recordRecord(SchemaIdType.NONE), recorder.noneRecordSensor);
        calls.put(() -> recorder.recordRejected(SchemaIdType.HEADER), recorder.headerRejectedSensor);
        calls.put(() -> recorder.recordRejected(SchemaIdType.PAYLOAD), recorder.payloadRejectedSensor);
        calls.put(() -> recorder.recordRejected(SchemaIdType.NONE), recorder.noneRejectedSensor);
        calls.put(() -> recorder.recordRetry(SchemaIdType.HEADER), recorder.headerRetrySensor);
        calls.put(() -> recorder.recordRetry(SchemaIdType.PAYLOAD), recorder.payloadRetrySensor);
        calls.put(() -> recorder.recordRetry(SchemaIdType.NONE), recorder.noneRetrySensor);
        calls.put(recorder::recordConnectionError, recorder.connectionErrorsSensor);
        calls.put(recorder::recordClientError, recorder.clientErrorsSensor);
        calls.put(recorder::recordServerError, recorder.serverErrorsSensor);
        // names.size() grows by one with each attach, so the sensors are named sensor-0 to
        // sensor-11.
        calls.values().forEach(ref -> attach(ref, "sensor-" + names.size()));

        int index = 0;
        // The call at position k runs k+1 times, 78 runs in all, so every sensor ends with a
        // distinct count and a call wired to another's sensor shows as a wrong count.
        for (Runnable call : calls.keySet()) {
            for (int i = 0; i <= index; i++) {
                call.run();
            }
            index++;
        }

        for (int i = 0; i < names.size(); i++) {
            assertEquals(i + 1, count(i), names.get(i).name());
        }
    }

    @Test
    void callsWithoutSensorAreDropped() {
        attach(recorder.headerRecordSensor, "header-record");

        // These two calls have no sensor, so they must neither throw nor reach the header-record
        // sensor.
        recorder.recordRecord(SchemaIdType.PAYLOAD);
        recorder.recordServerError();
        // NOOP is a separate recorder and must not count here.
        ValidationMetricsRecorder.NOOP.recordRecord(SchemaIdType.HEADER);
        recorder.recordRecord(SchemaIdType.HEADER);

        assertEquals(1, count(0));
    }
}
