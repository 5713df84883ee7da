/*
 * Integration tests start a three-broker cluster that runs CpcAuthorizer and CpcClusterMetadata,
 * and check what deactivating a tenant removes. Tenants are registered and deactivated by
 * producing CpcLogicalClusterMetadata records to the metadata topic; registerTenant and
 * deactivateTenant then poll every broker's CpcClusterMetadata until the change shows. Each test
 * waits for the metadata topic, registers tenants, and creates topics or ACLs named with the
 * tenant id plus an underscore through an INTERNAL-listener admin. It then deactivates a tenant
 * and polls until the brokers remove those resources. setUp and tearDown give every test a fresh
 * harness and bracket it with the static simulateCpc flag.
 */
package io.confluent.kafka.cpc.multitenant;

import io.confluent.kafka.multitenant.BasePhysicalClusterMetadata;
import io.confluent.kafka.multitenant.integration.cluster.PhysicalCluster;
import io.confluent.kafka.multitenant.integration.test.IntegrationTestHarness;
import io.confluent.license.validator.DummyLicenseValidator;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Tags;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

@Tags({@Tag("integration"), @Tag("bazel:size:large")})
public class CpcTenantLifecycleManagerIntegrationTest {

  private static final String CPC_METADATA_TOPIC = "_confluent-logical_cluster";
  // Each broker holds its own CpcClusterMetadata instance, so registration and deactivation wait
  // until all three agree.
  private static final int BROKER_COUNT = 3;
  // Short interval for fast integration testing
  private static final long DELETE_CHECK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);

  // Both fields are rebuilt in setUp for every test, so no tenant, topic or ACL carries over
  // between tests.
  private IntegrationTestHarness testHarness;
  private PhysicalCluster physicalCluster;

  @BeforeEach
  public void setUp(TestInfo testInfo) throws Exception {
    // The flag is static and shared across the JVM, so it is set before the harness starts and
    // reset in tearDown to keep later tests from inheriting it.
    DummyLicenseValidator.simulateCpc = true;

    // Port 0 lets each listener bind a free port. INTERNAL carries broker-to-broker traffic and
    // the tests' admin calls, while only EXTERNAL is listed as multitenant.
    Map<String, Object> listenerProps = Stream.of(new Object[][]{
        { "listeners", "INTERNAL://localhost:0, EXTERNAL://localhost:0" },
        { "advertised.listeners", "INTERNAL://localhost:0, EXTERNAL://localhost:0" },
        { "listener.security.protocol.map", "INTERNAL:PLAINTEXT, EXTERNAL:PLAINTEXT" },
        { "inter.broker.listener.name", "INTERNAL" },
        { "confluent.multitenant.listener.names", "EXTERNAL" },
    }).collect(Collectors.toMap(p -> p[0].toString(), p -> p[1]));

    Properties props = new Properties();
    props.putAll(listenerProps);
    // Listener settings go to brokers only; controllers receive just the shared node properties.
    props.putAll(nodeProps());
    Properties controllerProps = new Properties();
    controllerProps.putAll(nodeProps());
    testHarness = new IntegrationTestHarness(testInfo, BROKER_COUNT);
    physicalCluster = testHarness.start(props, controllerProps);
  }

  @AfterEach
  public void tearDown() throws Exception {
    DummyLicenseValidator.simulateCpc = false;
    testHarness.shutdown();
  }

  private Map<String, Object> nodeProps() {
    // allow.everyone.if.no.acl.found lets admin calls made without ACLs succeed under
    // CpcAuthorizer. Disabling auto-creation means topics exist only when a test creates them. The
    // values mix strings, a long and a short, so the map is typed with Object.
    return Stream.of(new Object[][]{
        {"authorizer.class.name", CpcAuthorizer.class.getName()},
        {"allow.everyone.if.no.acl.found", "true"},
        {"auto.create.topics.enable", "false"},
        {"multitenant.metadata.class", CpcClusterMetadata.class.getName()},
        {"confluent.cpc.metadata.topic", CPC_METADATA_TOPIC},
        {"confluent.cpc.tenant.delete.check.ms", DELETE_CHECK_INTERVAL_MS},
        {"confluent.cpc.metadata.topic.replication.factor", (short) 1},
    }).collect(Collectors.toMap(p -> p[0].toString(), p -> p[1]));
  }

  private Admin createInternalAdmin() {
    // Admin clients bootstrap from the INTERNAL listener, which is not named in
    // confluent.multitenant.listener.names.
    return Admin.create(Map.of(
        "bootstrap.servers",
        physicalCluster.kafkaCluster().bootstrapServers("INTERNAL")));
  }

  private void waitForMetadataTopicReady() throws Exception {
    try (Admin admin = createInternalAdmin()) {
      // Polls for up to 15 seconds for the brokers to create the metadata topic;
      // try-with-resources closes the admin whether the wait succeeds or times out.
      TestUtils.waitForCondition(() ->
          admin.listTopics().names().get().contains(CPC_METADATA_TOPIC),
          15_000L,
          "Metadata topic should have been auto-created");
    }
  }

  private void registerTenant(String lkcId, String name) throws InterruptedException {
    // The record is keyed by the tenant id, and each later record for the same id carries that
    // tenant's new state.
    physicalCluster.kafkaCluster().produceCpcTenantData(
        CPC_METADATA_TOPIC, lkcId, activeTenant(lkcId, name));
    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);
    // Waiting on every instance, with the harness's default timeout, ensures later steps see the
    // tenant on all brokers rather than only on the first to read the record.
    TestUtils.waitForCondition(
        () -> instances.stream().allMatch(m -> m.metadata(lkcId) != null),
        "Tenant metadata should propagate to all brokers");
  }

  private void deactivateTenant(String lkcId) throws InterruptedException {
    physicalCluster.kafkaCluster().produceCpcTenantData(
        CPC_METADATA_TOPIC, lkcId, deactivatedTenant(lkcId));
    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);
    // A null metadata() on every broker shows the deactivation was read; the removal of resources
    // happens later and each test polls for it separately.
    TestUtils.waitForCondition(
        () -> instances.stream().allMatch(m -> m.metadata(lkcId) == null),
        "Deactivated tenant should be removed from active metadata");
  }

  private static CpcLogicalClusterMetadata activeTenant(String lkcId, String name) {
    // The limits are 10 MiB produce and 30 MiB consume (10_485_760 = 10 × 1024 × 1024) with 8 MiB
    // messages. The lifecycle's first date is now and its second is null, the shape the tests use
    // for an active tenant.
    return CpcLogicalClusterMetadata.builder()
        .logicalClusterId(lkcId)
        .logicalClusterName(name)
        .organizationId("org-test")
        .environmentId("env-test")
        .producerByteRate(10_485_760L)
        .consumerByteRate(31_457_280L)
        .maxPartitions(5000)
        .maxMessageSizeBytes(8_388_608)
        .lifecycleMetadata(new CpcLogicalClusterMetadata.LifecycleMetadata(new Date(), null))
        .build();
  }

  private static CpcLogicalClusterMetadata deactivatedTenant(String lkcId) {
    // The limits match activeTenant, but the first date lies one day back (86_400_000 ms) and the
    // second is now; deactivateTenant relies on this record to drop the tenant from metadata().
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
            new Date(System.currentTimeMillis() - 86_400_000L), new Date()))
        .build();
  }

  /**
   * When a tenant is deactivated:
   * - Its topics are deleted from the cluster.
   */
  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = "kraft")
  public void testDeactivatedTenantTopicsAreDeleted(String quorum) throws Exception {
    // Every test starts here, so tenant records are produced only after the metadata topic exists.
    waitForMetadataTopicReady();

    String lkcId = "lkc-del-topics";
    registerTenant(lkcId, "topic-deletion-test");

    // The lkcId-plus-underscore prefix is what ties these topics to the tenant when its resources
    // are deleted.
    String tenantTopic1 = lkcId + "_user-topic-1";
    String tenantTopic2 = lkcId + "_user-topic-2";

    // Create topics directly on the cluster
    try (Admin admin = createInternalAdmin()) {
      admin.createTopics(List.of(
          new NewTopic(tenantTopic1, 1, (short) 1),
          new NewTopic(tenantTopic2, 1, (short) 1))).all().get();
      // A completed createTopics is still followed by polling, so both topics are listed before
      // the tenant is deactivated.
      TestUtils.waitForCondition(
          () -> {
            Set<String> topics = admin.listTopics().names().get();
            return topics.contains(tenantTopic1) && topics.contains(tenantTopic2);
          },
          "Tenant topics should be created");
    }

    // Deactivate the tenant
    deactivateTenant(lkcId);

    // Wait for deletion
    try (Admin admin = createInternalAdmin()) {
      // Fifteen seconds spans many runs of the one-second delete check, leaving room for the
      // lifecycle manager to act.
      TestUtils.waitForCondition(
          () -> {
            Set<String> topics = admin.listTopics().names().get();
            return !topics.contains(tenantTopic1) && !topics.contains(tenantTopic2);
          },
          15_000L,
          "Tenant topics should have been deleted by lifecycle manager");
    }
  }

  /**
   * When a tenant is deactivated:
   * - ACLs referencing its topics are deleted.
   */
  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = "kraft")
  public void testDeactivatedTenantAclsAreDeleted(String quorum) throws Exception {
    waitForMetadataTopicReady();

    String lkcId = "lkc-del-acls";
    registerTenant(lkcId, "acl-deletion-test");

    String tenantResource = lkcId + "_some-topic";
    // The pattern is a literal on a tenant-prefixed topic name, with a wildcard host and a READ
    // allow; toFilter later matches exactly this binding.
    AclBinding aclBinding = new AclBinding(
        new ResourcePattern(ResourceType.TOPIC, tenantResource, PatternType.LITERAL),
        new AccessControlEntry("User:testuser", "*",
            AclOperation.READ, AclPermissionType.ALLOW));

    // Create ACLs directly on the cluster
    try (Admin admin = createInternalAdmin()) {
      admin.createAcls(Collections.singletonList(aclBinding)).all().get();
      TestUtils.waitForCondition(
          () -> !admin.describeAcls(aclBinding.toFilter()).values().get().isEmpty(),
          "ACL should be created");
    }

    // Deactivate the tenant
    deactivateTenant(lkcId);

    // Wait for ACL deletion
    try (Admin admin = createInternalAdmin()) {
      // An empty describe result means the lifecycle manager removed the binding.
      TestUtils.waitForCondition(
          () -> admin.describeAcls(aclBinding.toFilter()).values().get().isEmpty(),
          15_000L,
          "Tenant ACLs should have been deleted by lifecycle manager");
    }
  }

  /**
   * Verifies that non-tenant topics (without the tenant ID prefix) are NOT deleted.
   */
  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = "kraft")
  public void testNonTenantTopicsAreNotDeleted(String quorum) throws Exception {
    waitForMetadataTopicReady();

    String lkcId = "lkc-preserve";
    registerTenant(lkcId, "preserve-test");

    String tenantTopic = lkcId + "_tenant-topic";
    String internalTopic = "non-tenant-topic"; // Does NOT start with lkc-preserve_

    // Create both types of topics
    try (Admin admin = createInternalAdmin()) {
      admin.createTopics(List.of(
          new NewTopic(tenantTopic, 1, (short) 1),
          new NewTopic(internalTopic, 1, (short) 1))).all().get();
      TestUtils.waitForCondition(
          () -> {
            Set<String> topics = admin.listTopics().names().get();
            return topics.contains(tenantTopic) && topics.contains(internalTopic);
          },
          "Both topics should be created");
    }

    // Deactivate the tenant
    deactivateTenant(lkcId);

    // Wait for tenant topic deletion
    try (Admin admin = createInternalAdmin()) {
      // Once the tenant topic is gone, one check confirms that the unprefixed topic survived the
      // same deletion pass.
      TestUtils.waitForCondition(
          () -> !admin.listTopics().names().get().contains(tenantTopic),
          15_000L,
          "Tenant topic should have been deleted");

      // The non-tenant topic should still exist
      Assertions.assertTrue(
          admin.listTopics().names().get().contains(internalTopic),
          "Non-tenant topic should NOT be deleted");
    }
  }

  /**
   * Verifies that deleting one tenant's resources does not affect other
   * active tenants.
   */
  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = "kraft")
  public void testMultipleTenantsDeletionIsIndependent(String quorum) throws Exception {
    waitForMetadataTopicReady();

    // The two ids differ only in their last character. Because topic names carry the id plus an
    // underscore, the prefix lkc-multi-del-1_ cannot match topic2.
    String lkc1 = "lkc-multi-del-1";
    String lkc2 = "lkc-multi-del-2";
    registerTenant(lkc1, "multi-del-1");
    registerTenant(lkc2, "multi-del-2");

    String topic1 = lkc1 + "_topic-a";
    String topic2 = lkc2 + "_topic-b";

    // Create topics for both tenants
    try (Admin admin = createInternalAdmin()) {
      admin.createTopics(List.of(
          new NewTopic(topic1, 1, (short) 1),
          new NewTopic(topic2, 1, (short) 1))).all().get();
      TestUtils.waitForCondition(
          () -> admin.listTopics().names().get().containsAll(Set.of(topic1, topic2)),
          "Both tenant topics should be created");
    }

    // Deactivate only the first tenant
    deactivateTenant(lkc1);

    // Wait for lkc1's topic to be deleted
    try (Admin admin = createInternalAdmin()) {
      // lkc2 is still active here, so its topic must survive while lkc1's topic is deleted.
      TestUtils.waitForCondition(
          () -> !admin.listTopics().names().get().contains(topic1),
          15_000L,
          "Deactivated tenant's topic should have been deleted");

      // lkc2's topic should still exist
      Assertions.assertTrue(
          admin.listTopics().names().get().contains(topic2),
          "Active tenant's topic should not be deleted");
    }

    // Now deactivate lkc2
    deactivateTenant(lkc2);

    // Wait for lkc2's topic to be deleted
    try (Admin admin = createInternalAdmin()) {
      // The second tenant's topic is still removed on its own deactivation after the first
      // tenant's cleanup has run.
      TestUtils.waitForCondition(
          () -> !admin.listTopics().names().get().contains(topic2),
          15_000L,
          "Second deactivated tenant's topic should have been deleted");
    }
  }

  /**
   * Verifies that after all resources are deleted, the tenant is no longer
   * returned by metadata() or kafkaLogicalClusterIds() and is gone from the
   * internal tenant cache.
   */
  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = "kraft")
  public void testFullyDeletedTenantRemovedFromCache(String quorum) throws Exception {
    waitForMetadataTopicReady();

    String lkcId = "lkc-full-delete";
    registerTenant(lkcId, "full-delete-test");

    String tenantTopic = lkcId + "_cache-removal-topic";

    // Create a topic so the lifecycle manager has a resource to delete
    try (Admin admin = createInternalAdmin()) {
      // The topic gives the lifecycle manager a resource to delete, so its disappearance marks
      // when the deletion has run.
      admin.createTopics(List.of(
          new NewTopic(tenantTopic, 1, (short) 1))).all().get();
      TestUtils.waitForCondition(
          () -> admin.listTopics().names().get().contains(tenantTopic),
          "Tenant topic should be created");
    }

    // Deactivate the tenant
    deactivateTenant(lkcId);

    // Wait for deletion to complete
    try (Admin admin = createInternalAdmin()) {
      // metadata() and kafkaLogicalClusterIds() are asserted once, because deactivateTenant
      // already waited for metadata() to return null. The internal cache is polled instead, since
      // removing the tenant from it may lag behind the topic deletion.
      TestUtils.waitForCondition(
          () -> !admin.listTopics().names().get().contains(tenantTopic),
          15_000L,
          "Tenant topic should have been deleted");
    }

    // After deletion, the tenant should not be returned by metadata()
    // or kafkaLogicalClusterIds()
    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);

    // metadata() should return null for fully deleted tenants
    Assertions.assertTrue(
        instances.stream().allMatch(m -> m.metadata(lkcId) == null),
        "Fully deleted tenant should not be returned by metadata()");

    // kafkaLogicalClusterIds() should not contain fully deleted tenants
    Assertions.assertFalse(
        instances.stream().anyMatch(m -> m.kafkaLogicalClusterIds().contains(lkcId)),
        "Fully deleted tenant should not be in kafkaLogicalClusterIds");

    // The tenant should not be in any broker's internal tenant cache
    TestUtils.waitForCondition(
        () -> instances.stream()
            .map(CpcClusterMetadata.class::cast)
            .noneMatch(m -> m.tenantExists(lkcId)),
        15_000L,
        "Fully deleted tenant should not exist in the internal tenant cache");
  }
}
