/*
 * Tests the loader that reads logical-cluster metadata records from a mocked KafkaBasedLog and
 * hands them to subscribed publishers. Each test builds a loader in setUp, subscribes a test
 * publisher, calls start(), and waits on the returned future, which completes once the initial
 * load is done. After that, records are fed straight into read(). The test publisher's semaphore
 * starts with no permits, so every update it receives waits until unblock() is called; this lets
 * records pile up before the first update is delivered. Every record carries a sequence id in its
 * headers, and the tests check when a record for a key changes the published state.
 */
package io.confluent.kafka.cpc.multitenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.test.utils.KafkaTestUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.util.KafkaBasedLog;
import org.apache.kafka.connect.util.TopicAdmin;
import org.apache.kafka.server.multitenant.LogicalClusterMetadata;
import org.apache.kafka.server.multitenant.MultiTenantMetadataPublisher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Unit tests for {@link CpcLogicalClusterMetadataLoader}.
 *
 * <p>These tests use {@link CpcLogicalClusterMetadata} records. The KafkaBasedLog
 * interaction is mocked.</p>
 */
@Timeout(value = 60)
public class CpcLogicalClusterMetadataLoaderTest {

  /**
   * Topic name that the loader is built with and that every helper-built record is stamped with.
   */
  private static final String CPC_METADATA_TOPIC = "_confluent-logical_cluster";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final String LKC_ID_ABC    = "lkc-abc123";
  private static final String LKC_ID_XYZ    = "lkc-xyz789";
  private static final String LKC_ID_TENANT2 = "lkc-tenant2";

  private Time time;
  private String topicName;
  private long topicLoadTimeoutMs;
  private KafkaBasedLog<String, byte[]> logicalClusterMetadataLog;
  private ToggleBlockingMultiTenantMetadataPublisher metadataPublisher;
  private CpcLogicalClusterMetadataLoader metadataLoader;

  @BeforeEach
  public void setUp() {
    time = new MockTime();
    topicName = CPC_METADATA_TOPIC;
    // Ten minutes, far longer than the ten-second waits on the caught-up future used below.
    topicLoadTimeoutMs = 600_000;
    // Unless a test stubs them, start() and stop() on this mock do nothing. Tests that stub
    // start() call read() from inside it, so records arrive as if the log were replaying the topic
    // during startup.
    logicalClusterMetadataLog = mock(KafkaBasedLog.class);
    // A fresh publisher per test, blocked until unblock() is called.
    metadataPublisher = new ToggleBlockingMultiTenantMetadataPublisher();
    metadataLoader = new CpcLogicalClusterMetadataLoader(
        time, topicName, topicLoadTimeoutMs, logicalClusterMetadataLog);
  }

  @AfterEach
  public void tearDown() throws Exception {
    metadataLoader.close();
  }

  @Test
  public void testConstructor() {
    // Reassigns the field, so tearDown closes this instance instead of the one built in setUp.
    metadataLoader = new CpcLogicalClusterMetadataLoader(new Metrics(), time);
    // No assertions — construction-only smoke test.
  }

  @Test
  public void testStartLogFailureCompletesCaughtUpFutureExceptionally() {
    RuntimeException boom = new RuntimeException("boom");
    // The failure from the log's start() is expected to come back as the cause of the caught-up
    // future's failure, not to be thrown by the loader's start() itself.
    doThrow(boom).when(logicalClusterMetadataLog).start();

    metadataLoader.subscribe(metadataPublisher);
    CompletableFuture<Void> caughtUpFuture = metadataLoader.start(Collections.emptyMap());

    ExecutionException ex = assertThrows(
        ExecutionException.class,
        () -> caughtUpFuture.get(10, TimeUnit.SECONDS));
    assertSame(boom, ex.getCause());
  }

  @Test
  public void testStartTwiceThrows() throws Exception {
    // Unblocked before start so the initial update is not held back.
    metadataPublisher.unblock();
    metadataLoader.subscribe(metadataPublisher);
    CompletableFuture<Void> first = metadataLoader.start(Collections.emptyMap());

    assertThrows(IllegalStateException.class,
        () -> metadataLoader.start(Collections.emptyMap()));

    // Waits for the first start to finish so the test does not end mid-load.
    first.get(10, TimeUnit.SECONDS);
  }

  @Test
  public void testOnlyDoMetadataUpdateOncePerPublisherOnStartup() throws Exception {
    List<ConsumerRecord<String, byte[]>> toConsume = generateCpcRecords(1000);
    // The stubbed log start replays 1000 records with distinct keys, all with sequence id 1.
    doAnswer(invocation -> {
      toConsume.forEach(r -> metadataLoader.read(r));
      return null;
    }).when(logicalClusterMetadataLog).start();

    metadataLoader.subscribe(metadataPublisher);
    CompletableFuture<Void> caughtUpFuture = metadataLoader.start(Collections.emptyMap());
    // Released only after start has run, so the records read during startup are already queued. A
    // count of 1 then shows they were delivered as one update.
    metadataPublisher.unblock();

    caughtUpFuture.get(10, TimeUnit.SECONDS);

    // Only one load should occur because we spam the metadata loader with all
    // consumed records all at once.
    assertEquals(1, metadataPublisher.metadataUpdateCount());
    // 1000 distinct keys give 1000 map entries.
    assertEquals(1000, metadataPublisher.numLogicalClusters());

    CpcLogicalClusterMetadata lcmAbc = createActiveTenant(LKC_ID_ABC);
    // Once caught up, each accepted record publishes its own update, so the count moves from 1 to
    // 2.
    metadataLoader.read(createConsumerRecord(1, LKC_ID_ABC, lcmAbc));
    assertEquals(2, metadataPublisher.metadataUpdateCount());
    assertEquals(lcmAbc, metadataPublisher.logicalClusterMetadata(LKC_ID_ABC));

    CpcLogicalClusterMetadata lcmXyz = createActiveTenant(LKC_ID_XYZ);
    metadataLoader.read(createConsumerRecord(1, LKC_ID_XYZ, lcmXyz));
    assertEquals(3, metadataPublisher.metadataUpdateCount());
    assertEquals(lcmXyz, metadataPublisher.logicalClusterMetadata(LKC_ID_XYZ));
  }

  @Test
  public void testOnlyDoMetadataUpdateForRecordsWithLargerSequenceId() throws Exception {
    // After this helper the count is already 1, from the initial load with no records.
    startCpcLogicalClusterMetadataLoader();

    CpcLogicalClusterMetadata lcmXyz = createActiveTenant(LKC_ID_XYZ);
    CpcLogicalClusterMetadata lcmXyzDeleted = createDeactivatedTenant(LKC_ID_XYZ);

    metadataLoader.read(createConsumerRecord(1, LKC_ID_XYZ, lcmXyz));
    assertEquals(2, metadataPublisher.metadataUpdateCount());
    assertEquals(lcmXyz, metadataPublisher.logicalClusterMetadata(LKC_ID_XYZ));

    // Reading a record whose sequence is not larger should not result in metadata
    // being published to the publishers.
    metadataLoader.read(createConsumerRecord(1, LKC_ID_XYZ, lcmXyzDeleted));
    assertEquals(2, metadataPublisher.metadataUpdateCount());
    assertEquals(lcmXyz, metadataPublisher.logicalClusterMetadata(LKC_ID_XYZ));

    // A null value with sequence 3 is treated as a delete and is published, moving the count from
    // 2 to 3.
    metadataLoader.read(createEmptyConsumerRecord(3, LKC_ID_XYZ));
    assertEquals(3, metadataPublisher.metadataUpdateCount());

    // Reading a record with the same sequence as the previous metadata update
    // should not result in new metadata being published.
    metadataLoader.read(createEmptyConsumerRecord(3, LKC_ID_XYZ));
    assertEquals(3, metadataPublisher.metadataUpdateCount());

    assertNull(metadataPublisher.logicalClusterMetadata(LKC_ID_XYZ));

    // Ensure we still can apply valid updates.
    CpcLogicalClusterMetadata lcmAbc = createActiveTenant(LKC_ID_ABC);
    metadataLoader.read(createConsumerRecord(1, LKC_ID_ABC, lcmAbc));
    assertEquals(4, metadataPublisher.metadataUpdateCount());
    assertEquals(lcmAbc, metadataPublisher.logicalClusterMetadata(LKC_ID_ABC));
  }

  @Test
  public void testDelete() throws Exception {
    startCpcLogicalClusterMetadataLoader();

    // Deleting an id that has no metadata publishes nothing: the count stays at the 1 left by
    // startup.
    metadataLoader.read(createEmptyConsumerRecord(1, LKC_ID_ABC));
    assertEquals(1, metadataPublisher.metadataUpdateCount());

    CpcLogicalClusterMetadata lcmAbc = createActiveTenant(LKC_ID_ABC);
    // Sequence 2 is larger than the delete's 1, so the metadata is accepted.
    metadataLoader.read(createConsumerRecord(2, LKC_ID_ABC, lcmAbc));
    assertEquals(lcmAbc, metadataPublisher.logicalClusterMetadata(LKC_ID_ABC));

    // Deletion with a stale sequence should be a no-op.
    metadataLoader.read(createEmptyConsumerRecord(1, LKC_ID_ABC));
    assertEquals(lcmAbc, metadataPublisher.logicalClusterMetadata(LKC_ID_ABC));

    // Now the delete with the latest sequence should remove the metadata.
    metadataLoader.read(createEmptyConsumerRecord(3, LKC_ID_ABC));
    assertNull(metadataPublisher.logicalClusterMetadata(LKC_ID_ABC));
  }

  @Test
  public void testIgnoreBadMessages() throws Exception {
    startCpcLogicalClusterMetadataLoader();

    CpcLogicalClusterMetadata lcmAbc = createActiveTenant(LKC_ID_ABC);

    // Record without a key is an invalid record and should be ignored.
    ConsumerRecord<String, byte[]> noKey =
        new ConsumerRecord<>(topicName, 0, 0, null, toJson(lcmAbc));
    metadataLoader.read(noKey);
    assertEquals(1, metadataPublisher.metadataUpdateCount());
    assertNull(metadataPublisher.logicalClusterMetadata(LKC_ID_ABC));

    // Record without headers is an invalid record and should be ignored.
    ConsumerRecord<String, byte[]> noHeaders =
        new ConsumerRecord<>(topicName, 0, 0, LKC_ID_ABC, toJson(lcmAbc));
    metadataLoader.read(noHeaders);
    assertEquals(1, metadataPublisher.metadataUpdateCount());
    assertNull(metadataPublisher.logicalClusterMetadata(LKC_ID_ABC));

    // Record whose key does not match the logical cluster id in the value is ignored.
    metadataLoader.read(createConsumerRecord(2, "lkc-other", lcmAbc));
    assertEquals(1, metadataPublisher.metadataUpdateCount());
    assertNull(metadataPublisher.logicalClusterMetadata("lkc-other"));

    // Invalid JSON should be ignored.
    metadataLoader.read(createConsumerRecord(3, LKC_ID_ABC, "not valid json".getBytes()));
    assertEquals(1, metadataPublisher.metadataUpdateCount());
    assertNull(metadataPublisher.logicalClusterMetadata(LKC_ID_ABC));
  }

  @Test
  public void testSendUpdates() throws Exception {
    CpcLogicalClusterMetadata lcmXyz = createActiveTenant(LKC_ID_XYZ);
    CpcLogicalClusterMetadata lcmXyzDeleted = createDeactivatedTenant(LKC_ID_XYZ);
    CpcLogicalClusterMetadata lcmTenant2 = createActiveTenant(LKC_ID_TENANT2);
    CpcLogicalClusterMetadata lcmTenant2Deleted = createDeactivatedTenant(LKC_ID_TENANT2);

    // Replayed through read() from within the stubbed log start. The first two records both use
    // the XYZ key, with sequence ids 1 and 2.
    List<ConsumerRecord<String, byte[]>> toConsume = List.of(
        createConsumerRecord(1, LKC_ID_XYZ, lcmXyz),
        createConsumerRecord(2, LKC_ID_XYZ, lcmXyzDeleted),
        createConsumerRecord(3, LKC_ID_TENANT2, lcmTenant2)
    );

    doAnswer(invocation -> {
      toConsume.forEach(r -> metadataLoader.read(r));
      return null;
    }).when(logicalClusterMetadataLog).start();

    startCpcLogicalClusterMetadataLoader();

    // LKC-xyz789 was created then deleted, LKC-tenant2 exists.
    assertEquals(2, metadataPublisher.numLogicalClusters());

    // Delete LKC-tenant2.
    metadataLoader.read(createConsumerRecord(4, LKC_ID_TENANT2, lcmTenant2Deleted));
    // Sequence 4 is newer, so the deactivation publishes: the count goes from 1 after startup to
    // 2, and the key stays in the map.
    assertEquals(2, metadataPublisher.metadataUpdateCount());
    assertEquals(2, metadataPublisher.numLogicalClusters());

    // Advance past the deletion with new content.
    metadataLoader.read(createConsumerRecord(5, LKC_ID_TENANT2, lcmTenant2));
    // Delete again. Both records are newer, so each publishes its own update.
    metadataLoader.read(createConsumerRecord(6, LKC_ID_TENANT2, lcmTenant2Deleted));
    // Sequences 5 and 6 each publish, so the count goes from 2 to 4, still over the same two keys.
    assertEquals(4, metadataPublisher.metadataUpdateCount());
    assertEquals(2, metadataPublisher.numLogicalClusters());
  }

  @Test
  public void testPublisherExceptionDoesNotStopOtherPublishers() throws Exception {
    // Subscribed first, so its exception is raised before the tracking publisher is reached. A
    // count of 1 on the second publisher shows delivery went on past the failure.
    MultiTenantMetadataPublisher failingPublisher = new FailingCpcPublisher();
    metadataLoader.subscribe(failingPublisher);
    metadataLoader.subscribe(metadataPublisher);
    metadataPublisher.unblock();

    CompletableFuture<Void> caughtUpFuture = metadataLoader.start(Collections.emptyMap());
    caughtUpFuture.get(10, TimeUnit.SECONDS);

    assertEquals(1, metadataPublisher.metadataUpdateCount());
  }

  @Test
  public void testConfigureWithZeroReplicationFactorThrows() {
    CpcLogicalClusterMetadataLoader loader =
        new CpcLogicalClusterMetadataLoader(new Metrics(), time);

    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.cpc.metadata.topic", CPC_METADATA_TOPIC);
    // Stored as a Short. This test and the next expect both 0 and -1 to be rejected with a
    // ConfigException.
    configs.put("confluent.cpc.metadata.topic.replication.factor", (short) 0);

    assertThrows(ConfigException.class, () -> loader.configure(configs));
  }

  @Test
  public void testConfigureWithNegativeReplicationFactorThrows() {
    CpcLogicalClusterMetadataLoader loader =
        new CpcLogicalClusterMetadataLoader(new Metrics(), time);

    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.cpc.metadata.topic", CPC_METADATA_TOPIC);
    configs.put("confluent.cpc.metadata.topic.replication.factor", (short) -1);

    assertThrows(ConfigException.class, () -> loader.configure(configs));
  }

  @Test
  public void testCloseReleasesTopicAdminEvenWhenSuperCloseThrows() throws Exception {
    // The mock records calls, so the final verify can check that close() was invoked on it.
    TopicAdmin mockTopicAdmin = mock(TopicAdmin.class);
    // Inject a TopicAdmin mock so close() has to release it.
    metadataLoader.setTopicAdmin(mockTopicAdmin);

    // Start the loader so close() has state to close.
    metadataPublisher.unblock();
    metadataLoader.subscribe(metadataPublisher);
    CompletableFuture<Void> future = metadataLoader.start(Collections.emptyMap());
    future.get(10, TimeUnit.SECONDS);

    // Make stopping the log fail so close() throws.
    doThrow(new RuntimeException("stop failed")).when(logicalClusterMetadataLog).stop();

    // The TopicAdmin must still be released even though close() throws.
    assertThrows(RuntimeException.class, () -> metadataLoader.close());
    verify(mockTopicAdmin).close();
  }

  /**
   * Confirms the loader can deserialize CPC metadata records whose JSON includes
   * the fields {@code logicalClusterId}, {@code producerByteRate}, etc.
   */
  @Test
  public void testJsonDeserialization() throws Exception {
    startCpcLogicalClusterMetadataLoader();

    // Sets every field so the JSON round trip through toJson and the loader can be checked field
    // by field.
    CpcLogicalClusterMetadata lcm = CpcLogicalClusterMetadata.builder()
        .logicalClusterId(LKC_ID_ABC)
        .logicalClusterName("team-payments")
        .organizationId("org-acme")
        .environmentId("env-prod")
        .producerByteRate(10L * 1024 * 1024)
        .consumerByteRate(30L * 1024 * 1024)
        .maxPartitions(5000)
        .maxMessageSizeBytes(8 * 1024 * 1024)
        .lifecycleMetadata(
            new CpcLogicalClusterMetadata.LifecycleMetadata(
                new java.util.Date(1_713_200_000_000L), null))
        .build();

    // Sequence 1 is accepted after startup, giving a count of 2.
    metadataLoader.read(createConsumerRecord(1, LKC_ID_ABC, lcm));
    assertEquals(2, metadataPublisher.metadataUpdateCount());

    CpcLogicalClusterMetadata published =
        (CpcLogicalClusterMetadata) metadataPublisher.logicalClusterMetadata(LKC_ID_ABC);
    assertEquals(LKC_ID_ABC, published.logicalClusterId());
    assertEquals("team-payments", published.logicalClusterName());
    assertEquals("org-acme", published.organizationId());
    assertEquals("env-prod", published.environmentId());
    // 10 MiB, that is 10 * 1024 * 1024 = 10485760. The consumer rate below is 31457280 and the
    // message size 8388608.
    assertEquals(10L * 1024 * 1024, published.producerByteRate());
    assertEquals(30L * 1024 * 1024, published.consumerByteRate());
    assertEquals(5000, published.maxPartitions());
    assertEquals(8 * 1024 * 1024, published.maxMessageSizeBytes());
  }

  // ---------------------------------------------------------------------- helpers

  private void startCpcLogicalClusterMetadataLoader() throws Exception {
    // Subscribing before start lets the publisher receive the initial update. Unblocking after
    // start and then waiting expects exactly one update.
    metadataLoader.subscribe(metadataPublisher);
    CompletableFuture<Void> caughtUpFuture = metadataLoader.start(Collections.emptyMap());
    metadataPublisher.unblock();
    caughtUpFuture.get(10, TimeUnit.SECONDS);
    assertEquals(1, metadataPublisher.metadataUpdateCount());
  }

  /**
   * Shared fixed instants, so repeated builds for the same id carry identical lifecycle values.
   */
  private static final java.util.Date CREATION_DATE = new java.util.Date(1_713_200_000_000L);
  private static final java.util.Date DELETION_DATE = new java.util.Date(1_713_800_000_000L);

  /**
   * Active means the lifecycle has a creation instant and a null deletion instant.
   */
  private static CpcLogicalClusterMetadata createActiveTenant(String lkcId) {
    return CpcLogicalClusterMetadata.builder()
        .logicalClusterId(lkcId)
        .logicalClusterName("team-payments")
        .organizationId("org-acme")
        .environmentId("env-prod")
        .producerByteRate(10L * 1024 * 1024)
        .consumerByteRate(30L * 1024 * 1024)
        .maxPartitions(5000)
        .maxMessageSizeBytes(8 * 1024 * 1024)
        .lifecycleMetadata(
            new CpcLogicalClusterMetadata.LifecycleMetadata(CREATION_DATE, null))
        .build();
  }

  /**
   * Identical to the active tenant except that the lifecycle carries a deletion instant.
   */
  private static CpcLogicalClusterMetadata createDeactivatedTenant(String lkcId) {
    return CpcLogicalClusterMetadata.builder()
        .logicalClusterId(lkcId)
        .logicalClusterName("team-payments")
        .organizationId("org-acme")
        .environmentId("env-prod")
        .producerByteRate(10L * 1024 * 1024)
        .consumerByteRate(30L * 1024 * 1024)
        .maxPartitions(5000)
        .maxMessageSizeBytes(8 * 1024 * 1024)
        .lifecycleMetadata(
            new CpcLogicalClusterMetadata.LifecycleMetadata(CREATION_DATE, DELETION_DATE))
        .build();
  }

  /**
   * Serializes with Jackson, giving the JSON shape the loader is expected to parse.
   */
  private static byte[] toJson(CpcLogicalClusterMetadata lcm) throws Exception {
    return MAPPER.writeValueAsBytes(lcm);
  }

  private static ConsumerRecord<String, byte[]> createConsumerRecord(
      long seqId, String key, CpcLogicalClusterMetadata value) throws Exception {
    return createConsumerRecord(seqId, key, toJson(value));
  }

  private static ConsumerRecord<String, byte[]> createConsumerRecord(
      long seqId, String key, byte[] serializedValue) {
    // The sequence id travels in the headers, which is what the loader compares between records
    // for the same key.
    RecordHeaders headers = KafkaTestUtils.createGoodSequenceIdRecordHeaders(seqId);
    // Partition 0, offset 0, no timestamp, unknown sizes (-1), and an empty leader epoch.
    return new ConsumerRecord<>(
        CPC_METADATA_TOPIC,
        0, 0, -1L,
        TimestampType.NO_TIMESTAMP_TYPE,
        -1, -1,
        key, serializedValue, headers, Optional.empty());
  }

  /**
   * A null value with valid sequence headers, which the tests treat as a delete of that key.
   */
  private static ConsumerRecord<String, byte[]> createEmptyConsumerRecord(
      long seqId, String key) {
    RecordHeaders headers = KafkaTestUtils.createGoodSequenceIdRecordHeaders(seqId);
    return new ConsumerRecord<>(
        CPC_METADATA_TOPIC,
        0, 0, -1L,
        TimestampType.NO_TIMESTAMP_TYPE,
        -1, -1,
        key, null, headers, Optional.empty());
  }

  /**
   * Builds records with keys lkc-gen-0 up to lkc-gen-(count-1), each an active tenant with
   * sequence id 1.
   */
  private static List<ConsumerRecord<String, byte[]>> generateCpcRecords(int count) {
    return java.util.stream.IntStream.range(0, count)
        .mapToObj(i -> {
          String lkcId = "lkc-gen-" + i;
          CpcLogicalClusterMetadata lcm = createActiveTenant(lkcId);
          try {
            return createConsumerRecord(1, lkcId, lcm);
          } catch (Exception e) {
            // Wraps the checked exception from JSON serialization, because the stream lambda
            // cannot throw it.
            throw new RuntimeException(e);
          }
        })
        .collect(java.util.stream.Collectors.toList());
  }

  /**
   * Test publisher that blocks metadata-update calls until {@link #unblock()} is
   * called, so tests can deterministically inspect state.
   * Implements both {@link MultiTenantMetadataPublisher} and
   * {@link CpcMetadataPublisher}.
   */
  private static class ToggleBlockingMultiTenantMetadataPublisher
      implements MultiTenantMetadataPublisher, CpcMetadataPublisher {

    /**
     * Starts with zero permits. Every callback and getter acquires and then releases, so all of
     * them wait until unblock() adds a permit. After that, the single permit keeps the loader's
     * updates and the test's reads from overlapping.
     */
    private final Semaphore sem = new Semaphore(0);
    private final Map<String, LogicalClusterMetadata> logicalClusterMetadataMap = new HashMap<>();
    /**
     * Counts calls to both update callbacks together.
     */
    private int metadataUpdateCount = 0;

    public String name() {
      return this.getClass().getSimpleName();
    }

    @Override
    public void onMetadataUpdate(Map<String, ? extends LogicalClusterMetadata> multiTenantMetadataDelta)
        throws Exception {
      sem.acquire();
      try {
        metadataUpdateCount++;
        // Merges the delta into the map, so keys not in the delta keep their earlier values.
        logicalClusterMetadataMap.putAll(multiTenantMetadataDelta);
      } finally {
        sem.release();
      }
    }

    @Override
    public void onInitialLoadFailed(Throwable error) {
      // no-op for tests.
    }

    /**
     * Counted and merged like onMetadataUpdate. Either callback can serve the assertions because
     * both feed the same counter and map.
     */
    public void onCpcMetadataUpdate(Map<String, CpcLogicalClusterMetadata> cpcMetadataDelta)
        throws Exception {
      // CPC metadata is a subtype of LogicalClusterMetadata, so we can drop it
      // straight into the shared map without re-keying. Tests assert against the
      // same getter used for the parent-type delta.
      sem.acquire();
      try {
        metadataUpdateCount++;
        logicalClusterMetadataMap.putAll(cpcMetadataDelta);
      } finally {
        sem.release();
      }
    }

    /**
     * Adds the single permit that the callbacks and getters then share.
     */
    public void unblock() {
      sem.release();
    }

    /**
     * Waits for the permit, so calling this before unblock() would hang; callers unblock first.
     */
    public int metadataUpdateCount() throws InterruptedException {
      sem.acquire();
      try {
        return metadataUpdateCount;
      } finally {
        sem.release();
      }
    }

    public LogicalClusterMetadata logicalClusterMetadata(String logicalClusterId)
        throws InterruptedException {
      sem.acquire();
      try {
        return logicalClusterMetadataMap.get(logicalClusterId);
      } finally {
        sem.release();
      }
    }

    public int numLogicalClusters() throws InterruptedException {
      sem.acquire();
      try {
        return logicalClusterMetadataMap.size();
      } finally {
        sem.release();
      }
    }
  }

  /**
   * Throws from both update callbacks, so delivery fails whichever one the loader calls.
   */
  private static class FailingCpcPublisher
      implements MultiTenantMetadataPublisher, CpcMetadataPublisher {

    public String name() {
      return "failing";
    }

    @Override
    public void onMetadataUpdate(Map<String, ? extends LogicalClusterMetadata> delta) throws Exception {
      throw new RuntimeException("publish failed");
    }

    @Override
    public void onInitialLoadFailed(Throwable error) {
      // no-op
    }

    public void onCpcMetadataUpdate(Map<String, CpcLogicalClusterMetadata> delta) throws Exception {
      throw new RuntimeException("publish failed");
    }
  }
}
