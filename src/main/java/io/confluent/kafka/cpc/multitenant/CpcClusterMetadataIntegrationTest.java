package io.confluent.kafka.cpc.multitenant;

import io.confluent.kafka.multitenant.BasePhysicalClusterMetadata;
import io.confluent.kafka.multitenant.integration.cluster.PhysicalCluster;
import io.confluent.kafka.multitenant.integration.test.IntegrationTestHarness;
import io.confluent.kafka.multitenant.quota.MultiTenantQuotaConfig;
import io.confluent.license.validator.DummyLicenseValidator;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.server.quota.ClientQuotaType;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Tags;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Integration test for CpcClusterMetadata that verifies the broker starts successfully
 * with the Cpc plugin configured and that all plugin initialization steps complete
 * without errors, including the {@link #verifyTopicAutoCreated()} check, which
 * validates that the CPC tenant metadata topic is auto-created during broker startup.
 *
 * This test spins up a 3-broker KRaft cluster and verifies:
 * <ul>
 *   <li>CpcClusterMetadata is instantiated on each broker</li>
 *   <li>The metadata topic is auto-created on kraft</li>
 *   <li>isUp() returns true on all brokers</li>
 * </ul>
 */
@Tags({
    @Tag("integration"),
    @Tag("bazel:size:large") // bazel test target
})
public class CpcClusterMetadataIntegrationTest {

  // One name is used both in the plugin config (`confluent.cpc.metadata.topic`) and in every Admin
  // check and produce call. The checks only find the topic the brokers create if the two stay the
  // same.
  private static final String TOPIC_NAME = "_confluent-logical_cluster";
  // `testBrokerStartsWithCpcClusterMetadata` expects exactly one `CpcClusterMetadata` instance per
  // broker, so it depends on this count.
  private static final int BROKER_COUNT = 3;

  private IntegrationTestHarness testHarness;
  private PhysicalCluster physicalCluster;

  @BeforeEach
  public void setUp(TestInfo testInfo) throws Exception {
    // A static flag, so it holds for every broker in this JVM. It is set before the harness starts
    // the cluster at the end of this method, and `tearDown` clears it again.
    DummyLicenseValidator.simulateCpc = true;

    // Listener configuration. Both listeners bind to port 0 (auto-assigned).
    Map<String, Object> listenerProps = Stream.of(new Object[][]{
        {
            "listeners", "INTERNAL://localhost:0, EXTERNAL://localhost:0"
        },
        {
            "advertised.listeners", "INTERNAL://localhost:0, EXTERNAL://localhost:0"
        },
        {
            "listener.security.protocol.map", "INTERNAL:PLAINTEXT, EXTERNAL:PLAINTEXT"
        },
        {
            "inter.broker.listener.name", "INTERNAL"
        },
        {
            "confluent.multitenant.listener.names", "EXTERNAL"
        }
    }).collect(Collectors.toMap(prop -> prop[0].toString(), prop -> prop[1]));

    // Broker properties: listener configuration + CPC tenant metadata plugin
    Properties props = new Properties();
    // Listener keys and `nodeProps()` keys do not overlap, so the order of these two calls has no
    // effect today. If a key were added to both, the `nodeProps()` value would win because it is
    // put second.
    props.putAll(listenerProps);
    props.putAll(nodeProps());

    // Controller properties: the shared node configuration without listener overrides
    Properties controllerProps = new Properties();
    // Controllers get the same authorizer, plugin and topic settings as the brokers, but none of
    // the listener overrides.
    controllerProps.putAll(nodeProps());

    testHarness = new IntegrationTestHarness(testInfo, BROKER_COUNT);
    physicalCluster = testHarness.start(props, controllerProps);
  }

  @AfterEach
  public void tearDown() throws Exception {
    // Cleared before `shutdown()` so that the flag is reset even if shutdown throws.
    DummyLicenseValidator.simulateCpc = false;
    testHarness.shutdown();
  }

  /**
   * Broker/plugin/topic configuration shared across all nodes.
   * Listener properties are not included here.
   */
  private Map<String, Object> nodeProps() {
    // `Collectors.toMap` throws on a duplicate key, so adding a key twice here makes `setUp` fail.
    // The values keep their Java types. The delete-check interval is a Long
    // (`TimeUnit.SECONDS.toMillis(1)` = 1000L), and the replication factor is a Short of 1, which
    // fits a topic created on a single node.
    return Stream.of(new Object[][]{
        // CPC authorizer; allows everyone when no ACL is found
        {
            "authorizer.class.name", CpcAuthorizer.class.getName()
        },
        {
            "allow.everyone.if.no.acl.found", "true"
        },

        // Disable auto-topic-creation so we control metadata topic creation explicitly
        {
            "auto.create.topics.enable", "false"
        },

        // CPC tenant metadata plugin
        {
            "multitenant.metadata.class", CpcClusterMetadata.class.getName()
        },
        {
            "confluent.cpc.metadata.topic", TOPIC_NAME
        },
        {
            "confluent.cpc.tenant.delete.check.ms", TimeUnit.SECONDS.toMillis(1)
        },

        // Metadata topic creation config
        {
            "confluent.cpc.metadata.topic.replication.factor", (short) 1
        }
    }).collect(
        Collectors.toMap(prop -> prop[0].toString(), prop -> prop[1]));
  }

  // Every tenant test calls this first. Broker auto-creation is turned off, so records can only
  // land once the plugin has created the topic. The check waits up to 15 s for the topic to
  // appear, then asserts the settings the plugin gives it. The single partition matters to the
  // tests below: records are consumed in the order they were produced.
  private void verifyTopicAutoCreated() throws Exception {
    try (Admin admin = Admin.create(
        Map.of("bootstrap.servers",
            physicalCluster.kafkaCluster().bootstrapServers("INTERNAL")))) {
      TestUtils.waitForCondition(() -> {
        Set<String> topics = admin.listTopics().names().get();
        return topics.contains(TOPIC_NAME);
      }, 15_000L, "Metadata topic should have been auto-created");

      // Verify topic description via Admin client
      TopicDescription topicDesc =
          admin.describeTopics(Collections.singleton(TOPIC_NAME))
              .allTopicNames().get().get(TOPIC_NAME);
      // `allTopicNames().get()` is keyed by topic name, so an absent entry shows up here as null
      // rather than as an exception.
      assertNotNull(topicDesc, "Topic description should not be null");
      assertEquals(1, topicDesc.partitions().size(), "Metadata topic should have 1 partition");

      // Verify topic configs via Admin client
      Map<String, String> topicConfigs =
          admin.describeConfigs(Collections.singleton(
              new ConfigResource(ConfigResource.Type.TOPIC, TOPIC_NAME))
          ).all().get().values().iterator().next().entries().stream()
              .collect(Collectors.toMap(ConfigEntry::name, ConfigEntry::value));
      // Only one ConfigResource was requested, so `iterator().next()` on the result map takes its
      // only entry. A compacted topic keeps the latest record per tenant key, and a null value
      // removes that key.
      assertEquals("compact", topicConfigs.get("cleanup.policy"),
          "Metadata topic should be compacted");
      assertEquals("false", topicConfigs.get("unclean.leader.election.enable"),
          "Unclean leader election should be disabled");
    }
  }

  // ========================================================================
  // CpcLogicalClusterMetadata producer helpers
  // ========================================================================

  /**
   * Produces a CpcLogicalClusterMetadata record to the metadata topic
   * with the given tenant ID as the key. Pass null value to produce a tombstone.
   */
  private void produceTenantRecord(String lkcId, CpcLogicalClusterMetadata lcm) {
    // A null `lcm` is sent as a tombstone for `lkcId`.
    physicalCluster.kafkaCluster().produceCpcTenantData(TOPIC_NAME, lkcId, lcm);
  }

  /**
   * Returns a CpcLogicalClusterMetadata with default active state (no deactivation timestamp).
   */
  private static CpcLogicalClusterMetadata activeTenant(String lkcId, String name) {
    // Baseline active tenant. `8_388_608` is 8 × 1_048_576, that is 8 MiB. A null second argument
    // to LifecycleMetadata means there is no deactivation time.
    return CpcLogicalClusterMetadata.builder()
        .logicalClusterId(lkcId)
        .logicalClusterName(name)
        .organizationId("org-test")
        .environmentId("env-test")
        .producerByteRate(10_485_760L)    // 10 MiB
        .consumerByteRate(31_457_280L)    // 30 MiB
        .maxPartitions(5000)
        .maxMessageSizeBytes(8_388_608)
        .lifecycleMetadata(new CpcLogicalClusterMetadata.LifecycleMetadata(new Date(), null))
        .build();
  }

  /**
   * Active tenant whose quota record carries a {@code broker_request_percentage},
   * which feeds the {@code REQUEST} quota.
   */
  private static CpcLogicalClusterMetadata activeTenantWithRequestPercentage(
      String lkcId, String name, double brokerRequestPercentage) {
    // Same fields as `activeTenant`, plus `brokerRequestPercentage`. The tests expect the REQUEST
    // quota to equal this value as given. For example, 500.0 in the record gives a REQUEST quota
    // of 500.0.
    return CpcLogicalClusterMetadata.builder()
        .logicalClusterId(lkcId)
        .logicalClusterName(name)
        .organizationId("org-test")
        .environmentId("env-test")
        .producerByteRate(10_485_760L)
        .consumerByteRate(31_457_280L)
        .maxPartitions(5000)
        .maxMessageSizeBytes(8_388_608)
        .brokerRequestPercentage(brokerRequestPercentage)
        .lifecycleMetadata(new CpcLogicalClusterMetadata.LifecycleMetadata(new Date(), null))
        .build();
  }

  /**
   * Returns a CpcLogicalClusterMetadata with deactivated status (created a day ago,
   * deactivated now).
   */
  private static CpcLogicalClusterMetadata deactivatedTenant(String lkcId) {
    // The creation time is 86_400_000 ms (24 h) in the past and the deactivation time is now. The
    // tests expect such a tenant to drop out of `metadata()` and `kafkaLogicalClusterIds()` but to
    // stay in `logicalClusterIdsIncludingStale()`.
    return CpcLogicalClusterMetadata.builder()
        .logicalClusterId(lkcId)
        .logicalClusterName("deactivated-cluster")
        .organizationId("org-test")
        .environmentId("env-test")
        .producerByteRate(10_485_760L)
        .consumerByteRate(31_457_280L)
        .maxPartitions(5000)
        .maxMessageSizeBytes(8_388_608)
        .lifecycleMetadata(new CpcLogicalClusterMetadata.LifecycleMetadata(
            new Date(System.currentTimeMillis() - 86_400_000L),
            new Date()))
        .build();
  }

  /**
   * Returns a CpcLogicalClusterMetadata with a deactivation timestamp in the future
   * (within grace period).
   */
  private static CpcLogicalClusterMetadata deactivatedTenantPendingGracePeriod(String lkcId) {
    // The deactivation time is `TimeUnit.DAYS.toMillis(7)` = 604_800_000 ms ahead of now.
    // `testReactivateTenantAfterDeactivation` still expects `metadata()` to return null for it.
    return CpcLogicalClusterMetadata.builder()
        .logicalClusterId(lkcId)
        .logicalClusterName("deactivated-cluster")
        .organizationId("org-test")
        .environmentId("env-test")
        .producerByteRate(10_485_760L)
        .consumerByteRate(31_457_280L)
        .maxPartitions(5000)
        .maxMessageSizeBytes(8_388_608)
        .lifecycleMetadata(new CpcLogicalClusterMetadata.LifecycleMetadata(
            new Date(),
            new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7))))
        .build();
  }

  /**
   * Returns the broker-local per-tenant quota config for {@code lkcId} built by
   * {@link CpcClusterMetadata#buildTenantQuotas}.
   */
  private static MultiTenantQuotaConfig tenantQuota(BasePhysicalClusterMetadata instance, String lkcId) {
    // The cast relies on callers passing instances obtained with
    // `clusterMetadataInstances(CpcClusterMetadata.class)`. The quota map is rebuilt on each call,
    // and that includes every poll of `waitForCondition`. The tests read a null result as "no
    // quota config for this tenant".
    return ((CpcClusterMetadata) instance).buildTenantQuotas().get(lkcId);
  }

  // ========================================================================
  // Integration tests
  // ========================================================================

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testBrokerStartsWithCpcClusterMetadata(String quorum) throws Exception {
    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    assertEquals(BROKER_COUNT, instances.size());

    // Verify all instances report isUp()=true after broker start
    instances.forEach(i -> assertTrue(i.isUp(),
        "CpcClusterMetadata should be up after broker start"));

    // Verify topic was auto-created
    verifyTopicAutoCreated();
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testAddTenant(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    // No tenants initially
    assertTrue(instances.stream().allMatch(i -> i.kafkaLogicalClusterIds().isEmpty()));

    // Produce a record
    String lkcId = "lkc-test-add";
    // `waitForCondition` without an explicit timeout uses the TestUtils default.
    produceTenantRecord(lkcId, activeTenant(lkcId, "test-add-cluster"));

    // Wait for all brokers to consume the record
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId) != null),
            "All brokers should have consumed tenant metadata");

    // Verify metadata is correct
    Set<String> expectedIds = new HashSet<>();
    expectedIds.add(lkcId);
    assertTrue(instances.stream().allMatch(i ->
            i.kafkaLogicalClusterIds().equals(expectedIds)));
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testAddMultipleTenants(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    // Produce 3 records
    produceTenantRecord("lkc-a", activeTenant("lkc-a", "cluster-a"));
    produceTenantRecord("lkc-b", activeTenant("lkc-b", "cluster-b"));
    produceTenantRecord("lkc-c", activeTenant("lkc-c", "cluster-c"));

    // Wait for all to be consumed
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.kafkaLogicalClusterIds().size() == 3),
            "All brokers should track 3 tenants");

    Set<String> expectedIds = Set.of("lkc-a", "lkc-b", "lkc-c");
    // The size check above only proves three entries. This compares the exact ids.
    assertTrue(instances.stream().allMatch(i ->
            i.kafkaLogicalClusterIds().equals(expectedIds)));
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testDeactivateTenant(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    String lkcId = "lkc-deactivate";

    // Add active tenant
    produceTenantRecord(lkcId, activeTenant(lkcId, "to-deactivate"));
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId) != null),
            "All brokers should see active tenant");

    // Now deactivate (produce new record with a deactivation timestamp)
    produceTenantRecord(lkcId, deactivatedTenant(lkcId));
    // The first wait above proves the active record was applied, so a null here comes from the
    // deactivation record. A null here does not come from a record that has not been read yet.
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId) == null),
            "Deactivated tenant should not be returned by metadata()");

    // The tenant ID should still be in the stale set
    assertTrue(instances.stream().allMatch(i ->
        i.logicalClusterIdsIncludingStale().contains(lkcId)),
        "Deactivated tenant should still be in stale set");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testUpdateTenantMetadata(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    String lkcId = "lkc-update";

    // Add tenant with initial name
    produceTenantRecord(lkcId, activeTenant(lkcId, "original-name"));
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId) != null),
            "All brokers should see tenant");

    // Update with new name and producer byte rate
    CpcLogicalClusterMetadata updated = CpcLogicalClusterMetadata.builder()
        .logicalClusterId(lkcId)
        .logicalClusterName("updated-name")
        .organizationId("org-test")
        .environmentId("env-test")
        .producerByteRate(99_999L)
        .consumerByteRate(31_457_280L)
        .maxPartitions(10_000)
        .maxMessageSizeBytes(8_388_608)
        .lifecycleMetadata(new CpcLogicalClusterMetadata.LifecycleMetadata(new Date(), null))
        .build();
    produceTenantRecord(lkcId, updated);

    // Wait for all brokers to reflect the latest quota
    TestUtils.waitForCondition(() -> instances.stream().allMatch(i -> {
          // `metadata()` is not declared as CpcLogicalClusterMetadata, so the cast goes through
          // Object. A direct cast between the two types would not compile. If the runtime type
          // differs, this throws ClassCastException inside the poll.
          CpcLogicalClusterMetadata m = (CpcLogicalClusterMetadata) (Object) i.metadata(lkcId);
          return m != null && m.producerByteRate() == 99_999L;
        }),
        "All brokers should reflect updated quota");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testTombstoneRemovesTenant(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    String lkcId = "lkc-tombstone";

    // Add a tenant
    produceTenantRecord(lkcId, activeTenant(lkcId, "tombstone-test"));
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId) != null),
            "All brokers should see tenant");

    // Produce tombstone (null value)
    produceTenantRecord(lkcId, null);

    // After tombstone, metadata() should return null
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId) == null),
            "Tombstone should remove the tenant from metadata()");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testReactivateTenantAfterDeactivation(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    String lkcId = "lkc-reactivate";

    // Step 1: Add an active tenant
    produceTenantRecord(lkcId, activeTenant(lkcId, "reactivate-cluster"));
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId) != null),
            "All brokers should see active tenant");

    // Step 2: Deactivate the tenant with a deactivation timestamp in the future
    produceTenantRecord(lkcId, deactivatedTenantPendingGracePeriod(lkcId));
    // The deactivation time lies in the future, yet the tenant must already be gone from
    // `metadata()`.
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId) == null),
            "Deactivated tenant should not be returned by metadata()");

    // Step 3: Reactivate the tenant (produce new record without a deactivation timestamp)
    produceTenantRecord(lkcId, activeTenant(lkcId, "reactivated-cluster"));

    // Wait for all brokers to see the reactivated tenant
    TestUtils.waitForCondition(() -> instances.stream().allMatch(i -> {
          CpcLogicalClusterMetadata m = (CpcLogicalClusterMetadata) (Object) i.metadata(lkcId);
          // Checking `isActive()` as well as non-null makes sure the reactivation record is the
          // one the brokers applied.
          return m != null && m.isActive();
        }),
        "Reactivated tenant should be returned by metadata()");

    // Verify tenant is back in the active set
    assertTrue(instances.stream().allMatch(i ->
            i.kafkaLogicalClusterIds().contains(lkcId)),
        "Reactivated tenant should be in kafkaLogicalClusterIds");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testConcurrentMetadataUpdatesConverge(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    // Produce many records rapidly to test convergence
    int tenantCount = 10;
    Set<String> allIds = new HashSet<>();
    // The ids run from `lkc-concurrent-0` to `lkc-concurrent-9`, and the records are sent back to
    // back from this thread. The wait below gives an explicit 15 s because ten records must reach
    // all three brokers.
    for (int i = 0; i < tenantCount; i++) {
      String lkcId = "lkc-concurrent-" + i;
      allIds.add(lkcId);
      produceTenantRecord(lkcId, activeTenant(lkcId, "concurrent-cluster-" + i));
    }

    // Wait for all brokers to converge on the full set
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.kafkaLogicalClusterIds().size() == tenantCount),
            15_000L,
            "All brokers should converge on " + tenantCount + " tenants");

    // Verify all brokers have exactly the same tenant set
    assertTrue(
        instances.stream().allMatch(i -> i.kafkaLogicalClusterIds().equals(allIds)),
        "All brokers should have exactly the same tenant set");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testCallbackExceptionDoesNotBreakMetadataConsumption(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    // The callback runs on the plugin's consumer thread, while the count is read by the test
    // thread, so it needs an atomic counter.
    AtomicInteger callbackCount = new AtomicInteger(0);

    // Register a callback that always throws
    Function<String, Boolean> throwingCallback = (String lkcId) -> {
      callbackCount.incrementAndGet();
      throw new RuntimeException("Simulated callback failure");
    };
    // Register callback on broker 0's CpcClusterMetadata and verify tenant data is still
    // consumed. This tests that throwing callbacks don't crash the background consumer thread.
    CpcClusterMetadata firstInstance = (CpcClusterMetadata) instances.get(0);
    // Only the first broker gets the throwing callback. The all-broker checks below therefore show
    // that it keeps consuming like the two brokers without one.
    firstInstance.registerTenantMetadataUpdateCallback(throwingCallback);

    String lkcId1 = "lkc-callback-1";
    // Produce a record — callback will throw, but record should still be consumed
    produceTenantRecord(lkcId1, activeTenant(lkcId1, "callback-cluster-1"));

    // Verify the record was consumed despite the callback exception
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId1) != null),
        "All brokers should still consume tenant 1 despite callback exception");

    // Now produce an update to the same tenant — callback throws again
    CpcLogicalClusterMetadata updated = CpcLogicalClusterMetadata.builder()
        .logicalClusterId(lkcId1)
        .logicalClusterName("callback-cluster-1-updated")
        .organizationId("org-test")
        .environmentId("env-test")
        .producerByteRate(55_555L)
        .consumerByteRate(31_457_280L)
        .maxPartitions(5000)
        .maxMessageSizeBytes(8_388_608)
        .lifecycleMetadata(new CpcLogicalClusterMetadata.LifecycleMetadata(new Date(), null))
        .build();
    // The callback count is checked only after this second record. So "at least once" may come
    // from either the insert or the update of `lkcId1`.
    produceTenantRecord(lkcId1, updated);

    // Verify callback was invoked at least once
    TestUtils.waitForCondition(() -> callbackCount.get() > 0,
        "Throwing callback should have been invoked at least once");

    // Produce yet another tenant — should still be consumed
    String lkcId2 = "lkc-callback-2";
    produceTenantRecord(lkcId2, activeTenant(lkcId2, "callback-cluster-2"));
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId2) != null),
        "All brokers should consume tenant 2 even after callback threw on tenant 1 update");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testDeactivatedTenantNotInKafkaLogicalClusterIds(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    String lkcActive = "lkc-active-only";
    String lkcDeactivate = "lkc-to-deactivate";

    // Step 1: Add both tenants (both active)
    produceTenantRecord(lkcActive, activeTenant(lkcActive, "active-cluster"));
    // The two records have different keys. The wait on size 2 proves both were applied before one
    // of them is deactivated.
    produceTenantRecord(lkcDeactivate, activeTenant(lkcDeactivate, "deactivate-cluster"));

    // Wait for both to be consumed
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.kafkaLogicalClusterIds().size() == 2),
        "All brokers should see 2 tenants");

    // Step 2: Deactivate one tenant
    produceTenantRecord(lkcDeactivate, deactivatedTenant(lkcDeactivate));

    // Wait for the deactivated tenant to disappear from kafkaLogicalClusterIds()
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.kafkaLogicalClusterIds().size() == 1),
        "All brokers should see only 1 active tenant");

    // Verify the active tenant is in kafkaLogicalClusterIds
    assertTrue(instances.stream().allMatch(i ->
            i.kafkaLogicalClusterIds().contains(lkcActive)),
        "Active tenant should be in kafkaLogicalClusterIds");

    // Verify the deactivated tenant is NOT in kafkaLogicalClusterIds
    assertFalse(instances.stream().anyMatch(i ->
            i.kafkaLogicalClusterIds().contains(lkcDeactivate)),
        "Deactivated tenant should not be in kafkaLogicalClusterIds");

    // Verify the deactivated tenant IS still in logicalClusterIdsIncludingStale()
    assertTrue(instances.stream().allMatch(i ->
            i.logicalClusterIdsIncludingStale().contains(lkcDeactivate)),
        "Deactivated tenant should still be in stale set");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testTombstoneForUnknownTenantIsNoOp(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    // Step 1: Add a known tenant
    String lkcId = "lkc-known";
    // After the tombstone for a never-seen id, a record for a second tenant follows. The topic has
    // one partition, so seeing the second record on every broker shows the tombstone was consumed
    // first without stopping the consumer.
    produceTenantRecord(lkcId, activeTenant(lkcId, "known-cluster"));
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId) != null),
        "All brokers should see tenant");

    // Step 2: Produce a tombstone for an unknown tenant ID
    produceTenantRecord("lkc-never-existed", null);

    // Step 3: Produce a record for another tenant to confirm
    // the consumer is still running and processed the tombstone
    String lkcId2 = "lkc-after-tombstone";
    produceTenantRecord(lkcId2, activeTenant(lkcId2, "after-tombstone"));
    TestUtils.waitForCondition(() -> instances.stream()
            .allMatch(i -> i.metadata(lkcId2) != null),
        "All brokers should consume records after tombstone for unknown tenant");

    // The known tenant should still be present and unaffected
    assertTrue(instances.stream().allMatch(i ->
            i.metadata(lkcId) != null),
        "Known tenant should still be present");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testMultipleRapidUpdatesToSameTenant(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    String lkcId = "lkc-rapid-update";

    // Produce 5 rapid updates, each with a different producer byte rate
    long finalRate = 0;
    for (int i = 1; i <= 5; i++) {
      // `i` is widened before the multiply. The rates are 10_000, 20_000, …, 50_000, so the last
      // record carries 50_000.
      finalRate = (long) i * 10_000L;
      CpcLogicalClusterMetadata lcm = CpcLogicalClusterMetadata.builder()
          .logicalClusterId(lkcId)
          .logicalClusterName("rapid-update-" + i)
          .organizationId("org-test")
          .environmentId("env-test")
          .producerByteRate(finalRate)
          .consumerByteRate(31_457_280L)
          .maxPartitions(5000)
          .maxMessageSizeBytes(8_388_608)
          .lifecycleMetadata(new CpcLogicalClusterMetadata.LifecycleMetadata(new Date(), null))
          .build();
      produceTenantRecord(lkcId, lcm);
    }

    // All brokers should converge on the last update
    final long expectedRate = finalRate;
    // `finalRate` is reassigned in the loop and cannot be captured by the lambda, hence the final
    // copy above. The five records share one key on one partition, so they are applied in order
    // and the last one must win.
    TestUtils.waitForCondition(() -> instances.stream().allMatch(i -> {
          CpcLogicalClusterMetadata m = (CpcLogicalClusterMetadata) (Object) i.metadata(lkcId);
          return m != null && m.producerByteRate() == expectedRate;
        }),
        "All brokers should converge on the last update with rate=" + expectedRate);
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testTenantQuotasBuiltForActiveTenant(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    // Add an active tenant; on consumption it must get a per-tenant quota config
    String lkcId = "lkc-quota-add";
    produceTenantRecord(lkcId, activeTenant(lkcId, "quota-add-cluster"));

    TestUtils.waitForCondition(() -> instances.stream().allMatch(i -> {
          MultiTenantQuotaConfig cfg = tenantQuota(i, lkcId);
          // The expected values are long rates widened to double. Both are far below 2^53, so they
          // convert exactly and `==` on doubles is reliable here.
          return cfg != null
              && cfg.quota(ClientQuotaType.PRODUCE) == 10_485_760.0   // activeTenant produce rate
              && cfg.quota(ClientQuotaType.FETCH) == 31_457_280.0;    // activeTenant consume rate
        }),
        "All brokers should build produce/fetch quotas for the active tenant");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testTenantQuotasUpdatedOnMetadataChange(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    String lkcId = "lkc-quota-update";

    // Step 1: add tenant with the default quotas
    produceTenantRecord(lkcId, activeTenant(lkcId, "quota-update-cluster"));
    TestUtils.waitForCondition(() -> instances.stream().allMatch(i -> {
          MultiTenantQuotaConfig cfg = tenantQuota(i, lkcId);
          // Waiting for the initial quota first ensures the later check sees a rebuild from the
          // update, not the first build.
          return cfg != null && cfg.quota(ClientQuotaType.PRODUCE) == 10_485_760.0;
        }),
        "All brokers should build the initial produce quota");

    // Step 2: update with a new producer/consumer byte rate; the quota config must be rebuilt
    CpcLogicalClusterMetadata updated = CpcLogicalClusterMetadata.builder()
        .logicalClusterId(lkcId)
        .logicalClusterName("quota-update-cluster")
        .organizationId("org-test")
        .environmentId("env-test")
        .producerByteRate(99_999L)
        .consumerByteRate(88_888L)
        .maxPartitions(5000)
        .maxMessageSizeBytes(8_388_608)
        .lifecycleMetadata(new CpcLogicalClusterMetadata.LifecycleMetadata(new Date(), null))
        .build();
    produceTenantRecord(lkcId, updated);

    TestUtils.waitForCondition(() -> instances.stream().allMatch(i -> {
          MultiTenantQuotaConfig cfg = tenantQuota(i, lkcId);
          return cfg != null
              && cfg.quota(ClientQuotaType.PRODUCE) == 99_999.0
              && cfg.quota(ClientQuotaType.FETCH) == 88_888.0;
        }),
        "All brokers should rebuild quotas after the metadata update");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testTenantQuotasRemovedOnDeactivation(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    String lkcId = "lkc-quota-deactivate";

    // Step 1: add an active tenant, building a quota config for it
    produceTenantRecord(lkcId, activeTenant(lkcId, "quota-deactivate-cluster"));
    TestUtils.waitForCondition(() -> instances.stream().allMatch(i ->
            tenantQuota(i, lkcId) != null),
        "All brokers should build a quota for the active tenant");

    // Step 2: deactivate; the tenant's quota config must be dropped on every broker
    produceTenantRecord(lkcId, deactivatedTenant(lkcId));
    // Only the quota entry is checked here. Deactivation must remove it even though the tenant id
    // stays in the stale set.
    TestUtils.waitForCondition(() -> instances.stream().allMatch(i ->
            tenantQuota(i, lkcId) == null),
        "Deactivated tenant should be dropped from the tenant quota set on all brokers");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testTenantQuotasRemovedOnTombstone(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    String lkcId = "lkc-quota-tombstone";

    // Step 1: add an active tenant, building a quota config for it
    produceTenantRecord(lkcId, activeTenant(lkcId, "quota-tombstone-cluster"));
    TestUtils.waitForCondition(() -> instances.stream().allMatch(i ->
            tenantQuota(i, lkcId) != null),
        "All brokers should build a quota for the active tenant");

    // Step 2: tombstone (null value); the quota config must be dropped on every broker
    produceTenantRecord(lkcId, null);
    // A tombstone must drop the quota entry just as deactivation does.
    TestUtils.waitForCondition(() -> instances.stream().allMatch(i ->
            tenantQuota(i, lkcId) == null),
        "Tombstoned tenant should be dropped from the tenant quota set on all brokers");
  }

  // ------------------------------------------------------------------------
  // REQUEST quota from broker_request_percentage, carried in the tenant record
  // ------------------------------------------------------------------------

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testTenantQuotasIncludeRequestPercentage(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    // A quota record carrying a request percentage builds a per-tenant quota config whose
    // REQUEST quota is derived from broker_request_percentage.
    String lkcId = "lkc-req-add";
    produceTenantRecord(lkcId,
        activeTenantWithRequestPercentage(lkcId, "req-add-cluster", 500.0));

    TestUtils.waitForCondition(() -> instances.stream().allMatch(i -> {
          MultiTenantQuotaConfig cfg = tenantQuota(i, lkcId);
          // The REQUEST quota is compared with the percentage itself, 500.0, with no scaling
          // applied.
          return cfg != null && cfg.quota(ClientQuotaType.REQUEST) == 500.0;
        }),
        "All brokers should build the REQUEST quota from broker_request_percentage");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testTenantQuotasRequestPercentageDefaultsWhenAbsent(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    // A record with no broker_request_percentage gets the default REQUEST quota of 250.
    String lkcId = "lkc-req-default";
    produceTenantRecord(lkcId, activeTenant(lkcId, "req-default-cluster"));

    TestUtils.waitForCondition(() -> instances.stream().allMatch(i -> {
          MultiTenantQuotaConfig cfg = tenantQuota(i, lkcId);
          // `activeTenant` never sets `brokerRequestPercentage`, so 250.0 is the value the brokers
          // fill in when it is absent.
          return cfg != null && cfg.quota(ClientQuotaType.REQUEST) == 250.0;
        }),
        "All brokers should apply the default REQUEST quota when the record omits it");
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"kraft"})
  public void testTenantQuotasRequestPercentageUpdatedOnMetadataChange(String quorum) throws Exception {
    verifyTopicAutoCreated();

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    String lkcId = "lkc-req-update";

    // Step 1: create a tenant with an initial request percentage
    produceTenantRecord(lkcId,
        activeTenantWithRequestPercentage(lkcId, "req-update-cluster", 500.0));
    TestUtils.waitForCondition(() -> instances.stream().allMatch(i -> {
          MultiTenantQuotaConfig cfg = tenantQuota(i, lkcId);
          return cfg != null && cfg.quota(ClientQuotaType.REQUEST) == 500.0;
        }),
        "All brokers should build the initial REQUEST quota");

    // Step 2: update the quota record with a new request percentage and check the
    // rebuilt REQUEST quota
    produceTenantRecord(lkcId,
        activeTenantWithRequestPercentage(lkcId, "req-update-cluster", 1_300.0));
    // This goes from 500.0 to 1_300.0 with the same key. The change shows the quota config is
    // rebuilt from the latest record, not kept from the first one.
    TestUtils.waitForCondition(() -> instances.stream().allMatch(i -> {
          MultiTenantQuotaConfig cfg = tenantQuota(i, lkcId);
          return cfg != null && cfg.quota(ClientQuotaType.REQUEST) == 1_300.0;
        }),
        "All brokers should rebuild the REQUEST quota after the metadata update");
  }
}
