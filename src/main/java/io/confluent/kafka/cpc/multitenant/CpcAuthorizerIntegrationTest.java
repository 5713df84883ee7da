/*
 * Integration tests for a multi-tenant authorizer setup. Each test starts a cluster whose brokers
 * use the CpcAuthorizer, the CpcPrincipalBuilder and the CpcClusterMetadata class. It then
 * registers logical clusters by producing records to a metadata topic. Finally it drives SASL_SSL
 * clients that pass a logical cluster id through their SSL engine factory. Tests create ACLs and
 * topics with tenant-prefixed names through super-user tooling, while the tenant clients use the
 * bare names. startTestHarness, or an equivalent inline setup, must run first, because it sets
 * physicalCluster, testHarness and trustStoreProps. tearDown resets the static license flag,
 * empties the shared metrics registry and shuts the harness down.
 */
package io.confluent.kafka.cpc.multitenant;

import com.yammer.metrics.core.MetricName;

import io.confluent.kafka.multitenant.BasePhysicalClusterMetadata;
import io.confluent.kafka.multitenant.integration.cluster.PhysicalCluster;
import io.confluent.kafka.multitenant.integration.test.IntegrationTestHarness;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.license.validator.DummyLicenseValidator;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.ClusterAuthorizationException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.errors.TopicAuthorizationException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.network.CertStores;
import org.apache.kafka.common.quota.ClientQuotaAlteration;
import org.apache.kafka.common.quota.ClientQuotaEntity;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.server.metrics.KafkaYammerMetrics;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Tags;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

@Tags({
    @Tag("integration"),
    @Tag("bazel:size:large")
})
public class CpcAuthorizerIntegrationTest {

  // The same value goes into the broker config and into registerTenantInCpcMetadata. If the two
  // differ, the metadata instances never see the tenant record and startTestHarness times out
  // waiting.
  private static final String CPC_METADATA_TOPIC = "_confluent-logical_cluster";
  // Registered by every startTestHarness call and used both as the logical cluster id and as the
  // resource and principal prefix "lkc-tenanta_".
  private static final String TENANT_A = "lkc-tenanta";
  // These usernames and passwords must match the user_user1 and user_user2 entries in the JAAS
  // config built by brokerConfig, or SASL PLAIN login on the EXTERNAL listener fails.
  private static final String USER1 = "user1";
  private static final String USER1_PASS = "user1-secret";
  private static final String USER2 = "user2";
  private static final String USER2_PASS = "user2-secret";

  // Set per test in setUp and handed to IntegrationTestHarness.
  private TestInfo testInfo;
  private IntegrationTestHarness testHarness;
  private PhysicalCluster physicalCluster;
  // Filled as a side effect of brokerConfig. It stays null until a harness start, so
  // saslSslClientProps fails with a NullPointerException if a client is built before that.
  private Map<String, Object> trustStoreProps;

  private final String topic = "test.topic";
  private final String consumerGroup = "test.consumer.group";
  // Kept as a string because it is written straight into broker and controller config. Tests parse
  // it for their loops. testAclLimit also asserts an error message that contains this number, so
  // both must change together.
  private final String maxAclsPerTenant = "100";

  @BeforeEach
  public void setUp(TestInfo testInfo) {
    this.testInfo = testInfo;
    // The flag is static, so it is shared by everything in the JVM. It is switched on before the
    // harness starts, and tearDown switches it back off.
    DummyLicenseValidator.simulateCpc = true;
  }

  @AfterEach
  public void tearDown() throws Exception {
    DummyLicenseValidator.simulateCpc = false;
    // Every metric is removed from the process-wide Yammer registry so the next test's brokers
    // start with an empty registry.
    for (MetricName metricName : KafkaYammerMetrics.defaultRegistry().allMetrics().keySet()) {
      KafkaYammerMetrics.defaultRegistry().removeMetric(metricName);
    }
    // testHarness is null when a test fails before it starts a harness.
    if (testHarness != null) {
      testHarness.shutdown();
    }
    // Runs after shutdown so the check sees only threads that outlived the harness.
    KafkaTestUtils.verifyThreadCleanup();
  }

  @AfterAll
  public static void verifyCleanup() {
    KafkaTestUtils.verifyThreadCleanup();
  }

  // Builds the broker properties and, as a side effect, records the trust store settings that the
  // clients reuse. maxAcls is written as confluent.max.acls.per.tenant.
  private Map<String, Object> brokerConfig(String maxAcls) throws Exception {
    CertStores certStores = new CertStores(true, "localhost", InetAddress.getByName("localhost"));
    Map<String, Object> keyStoreProps = certStores.keyStoreProps();
    Map<String, Object> certTrustStoreProps = certStores.trustStoreProps();
    keyStoreProps.putAll(certTrustStoreProps);
    // Properties is a Hashtable and rejects null values, so unset store entries are dropped before
    // the putAll calls in startTestHarness.
    keyStoreProps.values().removeIf(Objects::isNull);
    trustStoreProps = certTrustStoreProps;

    // INTERNAL is plaintext and carries broker traffic. EXTERNAL is SASL_SSL, parses the SNI host
    // name and is the only multitenant listener. Port 0 lets the OS pick the ports. The JAAS line
    // defines the admin, user1 and user2 credentials, and ANONYMOUS and broker are listed as super
    // users. Collectors.toMap throws on a duplicate key, so each key may appear only once.
    Map<String, Object> config = Stream.of(new Object[][] {
        {"listeners", "INTERNAL://localhost:0,EXTERNAL://localhost:0"},
        {"advertised.listeners", "INTERNAL://localhost:0,EXTERNAL://localhost:0"},
        {"listener.security.protocol.map", "INTERNAL:PLAINTEXT,EXTERNAL:SASL_SSL,CONTROLLER:PLAINTEXT"},
        {"inter.broker.listener.name", "INTERNAL"},
        {"confluent.multitenant.listener.names", "EXTERNAL"},
        {"confluent.multitenant.parse.sni.host.name.enable", true},
        {"principal.builder.class", CpcPrincipalBuilder.class.getName()},
        {"multitenant.metadata.class", CpcClusterMetadata.class.getName()},
        {"confluent.cpc.metadata.topic", CPC_METADATA_TOPIC},
        {"confluent.cpc.metadata.topic.replication.factor", (short) 1},
        {"authorizer.class.name", CpcAuthorizer.class.getName()},
        {"confluent.max.acls.per.tenant", maxAcls},
        {"super.users", "User:ANONYMOUS;User:broker"},
        {"sasl.enabled.mechanisms", "PLAIN"},
        {"listener.name.external.plain.sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"admin\" password=\"admin-secret\" user_admin=\"admin-secret\" user_user1=\"user1-secret\" user_user2=\"user2-secret\";"},
        {"auto.create.topics.enable", "false"}
    }).collect(Collectors.toMap(prop -> prop[0].toString(), prop -> prop[1]));

    // Adds the key store and trust store settings so the SASL_SSL listener can complete TLS
    // handshakes.
    config.putAll(keyStoreProps);
    return config;
  }

  // Gives the controller the same authorizer, principal builder, ACL limit and super users as the
  // brokers. No listener or SSL keys are set here.
  private Map<String, Object> controllerConfig(String maxAcls) {
    return Stream.of(new Object[][] {
        {"authorizer.class.name", CpcAuthorizer.class.getName()},
        {"confluent.max.acls.per.tenant", maxAcls},
        {"principal.builder.class", CpcPrincipalBuilder.class.getName()},
        {"super.users", "User:ANONYMOUS;User:broker"},
        {"auto.create.topics.enable", "false"}
    }).collect(Collectors.toMap(prop -> prop[0].toString(), prop -> prop[1]));
  }

  private void startTestHarness() throws Exception {
    startTestHarness(maxAclsPerTenant);
  }

  // Order matters here. brokerConfig must run before any client is created because it sets
  // trustStoreProps. After start, TENANT_A is registered, and the method returns only once every
  // metadata instance has it, so tests can connect at once.
  private void startTestHarness(String maxAcls) throws Exception {
    Properties brokerProps = new Properties();
    brokerProps.putAll(brokerConfig(maxAcls));

    Properties controllerProps = new Properties();
    controllerProps.putAll(controllerConfig(maxAcls));

    testHarness = new IntegrationTestHarness(testInfo, 1);
    physicalCluster = testHarness.start(brokerProps, controllerProps);
    registerTenantInCpcMetadata(TENANT_A);
  }

  // user1 gets literal produce ACLs and user2 gets literal consume ACLs on the prefixed topic and
  // group, and a full round trip must succeed. user1 holds no ACL for "sometopic" and no consumer
  // ACLs, so both failure checks expect an AuthorizationException.
  @Test
  public void testLiteralAcls() throws Throwable {
    startTestHarness();
    addProducerAcls(USER1, topic, PatternType.LITERAL);
    addConsumerAcls(USER2, topic, consumerGroup, PatternType.LITERAL);
    produceConsume(USER1, USER1_PASS, USER2, USER2_PASS, topic, consumerGroup);
    verifyTopicAuthorizationFailure(USER1, USER1_PASS, TENANT_A, "sometopic");
    verifyConsumerGroupAuthorizationFailure(USER1, USER1_PASS, TENANT_A, topic, "somegroup");
  }

  // After prefixing, the pattern "test" becomes "lkc-tenanta_test". That covers both
  // "lkc-tenanta_test.topic" and "lkc-tenanta_test.consumer.group", but not "sometopic" or
  // "somegroup", so those are still refused.
  @Test
  public void testPrefixedAcls() throws Throwable {
    startTestHarness();
    addProducerAcls(USER1, "test", PatternType.PREFIXED);
    addConsumerAcls(USER2, "test", "test", PatternType.PREFIXED);
    produceConsume(USER1, USER1_PASS, USER2, USER2_PASS, topic, consumerGroup);
    verifyTopicAuthorizationFailure(USER1, USER1_PASS, TENANT_A, "sometopic");
    verifyConsumerGroupAuthorizationFailure(USER1, USER1_PASS, TENANT_A, topic, "somegroup");
  }

  // The prefix is just "lkc-tenanta_", so each PREFIXED ACL matches every topic, and for consumers
  // every group, inside the tenant.
  @Test
  public void testWildcardAcls() throws Throwable {
    startTestHarness();
    physicalCluster.newAclCommand()
        .produceAclArgs(tenantPrincipal(USER1), tenantPrefix(), PatternType.PREFIXED)
        .execute();
    physicalCluster.newAclCommand()
        .consumeAclArgs(tenantPrincipal(USER2), tenantPrefix(), tenantPrefix(), PatternType.PREFIXED)
        .execute();
    produceConsume(USER1, USER1_PASS, USER2, USER2_PASS, topic, consumerGroup);
  }

  // The consumer is opened before any ACL exists. The test therefore checks that a grant made
  // later reaches a client that is already connected.
  @Test
  public void testAclUpdate() throws Throwable {
    startTestHarness();
    physicalCluster.superAdminClient()
        .createTopics(Collections.singletonList(new NewTopic(withPrefix(topic), 3, (short) 1)))
        .all()
        .get();

    try (KafkaConsumer<String, String> consumer = createSaslSslConsumer(USER1, USER1_PASS, TENANT_A, "test.group")) {
      // With no ACLs, partitionsFor throws AuthorizationException, so checkAuthorized returns
      // false.
      Assertions.assertFalse(checkAuthorized(consumer, topic));

      physicalCluster.newAclCommand()
          .addTopicAclArgs(tenantPrincipal(USER1), withPrefix(topic),
              AclOperation.DESCRIBE, PatternType.LITERAL)
          .execute();
      // Both DESCRIBE grants use literal names that carry the tenant prefix, while the consumer
      // itself uses the bare topic name and "test.group".
      physicalCluster.newAclCommand()
          .addConsumerGroupAclArgs(tenantPrincipal(USER1), withPrefix("test.group"),
              AclOperation.DESCRIBE, PatternType.LITERAL)
          .execute();

      // ACL changes are not visible to the broker immediately, so the check is polled until it
      // passes or the wait times out.
      TestUtils.waitForCondition(() -> checkAuthorized(consumer, topic), "ACL not applied within timeout");
    }
  }

  // The same username under a second tenant is a different principal,
  // TenantUser:lkc-anothercluster_user1. ACLs granted in TENANT_A therefore must not let it in.
  // Once it gets its own ACLs, a round trip must succeed in that tenant.
  @Test
  public void testLogicalClusterScope() throws Throwable {
    startTestHarness();

    addProducerAcls(USER1, topic, PatternType.LITERAL);
    addConsumerAcls(USER1, topic, consumerGroup, PatternType.LITERAL);
    produceConsume(USER1, USER1_PASS, USER1, USER1_PASS, topic, consumerGroup);

    String tenantB = "lkc-anothercluster";
    // The second tenant has to be registered before clients connect with its id.
    registerTenantInCpcMetadata(tenantB);
    verifyTopicAuthorizationFailure(USER1, USER1_PASS, tenantB, "sometopic");
    verifyConsumerGroupAuthorizationFailure(USER1, USER1_PASS, tenantB, topic, "somegroup");

    addProducerAcls(tenantB, USER1, topic, PatternType.LITERAL);
    addConsumerAcls(tenantB, USER1, topic, consumerGroup, PatternType.LITERAL);
    produceConsume(USER1, USER1_PASS, USER1, USER1_PASS, tenantB, topic, consumerGroup);
  }

  // The test fills TENANT_A up to the limit, checks that one more ACL is refused with the exact
  // message, and then checks that an ACL for another tenant is still accepted.
  @Test
  public void testAclLimit() throws Throwable {
    startTestHarness();
    addProducerAcls(USER1, topic, PatternType.LITERAL);
    addConsumerAcls(USER2, topic, consumerGroup, PatternType.LITERAL);

    Function<String, AclBinding> topicAcl = t ->
        new AclBinding(
            new ResourcePattern(ResourceType.TOPIC, withPrefix(t), PatternType.LITERAL),
            new AccessControlEntry(tenantPrincipal(USER1).toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW));

    AdminClient adminClient = physicalCluster.superAdminClient();

    // The test expects the produce and consume commands together to add six bindings. The wait
    // fails if the broker shows any other total.
    int aclsAddedByProducerConsumer = 6;
    TestUtils.waitForCondition(() -> getAclCount(adminClient) == aclsAddedByProducerConsumer,
        "ACLs are not fully created");

    int aclCount = getAclCount(adminClient);
    int maxAcls = Integer.parseInt(maxAclsPerTenant);
    // With six ACLs present and a limit of 100, i runs from 0 to 93 and creates 94 ACLs, bringing
    // the total to exactly 100.
    for (int i = 0; i < maxAcls - aclCount; i++)
      adminClient.createAcls(Collections.singleton(topicAcl.apply("topic" + i))).all().get();

    InvalidRequestException e = (InvalidRequestException) TestUtils.assertFutureThrows(InvalidRequestException.class,
        adminClient.createAcls(Collections.singleton(topicAcl.apply("othertopic"))).all());
    // The number in the message comes from maxAclsPerTenant.
    Assertions.assertEquals("ACLs not created since it will exceed the limit 100", e.getMessage());

    String tenantB = "anotherCluster";

    AclBinding otherTenantAcl =
        new AclBinding(
            new ResourcePattern(ResourceType.TOPIC, tenantB + "_" + "sometopic", PatternType.LITERAL),
            new AccessControlEntry(tenantPrincipal(tenantB, USER1).toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW));
    // The principal and topic here use a tenant other than TENANT_A. This call succeeding shows
    // that TENANT_A being at its limit does not block other tenants.
    adminClient.createAcls(Collections.singleton(otherTenantAcl)).all().get();
    // Being at the limit must not revoke or disturb the existing producer and consumer grants.
    produceConsume(USER1, USER1_PASS, USER2, USER2_PASS, topic, consumerGroup);
  }

  // Same fill-to-limit setup as testAclLimit. The limit is then raised for TENANT_A alone through
  // a client quota named acl_count, on an entity keyed by confluent-tenant.
  @Test
  public void testAclLimitDynamicallyUpdated() throws Throwable {
    startTestHarness();
    addProducerAcls(USER1, topic, PatternType.LITERAL);
    addConsumerAcls(USER2, topic, consumerGroup, PatternType.LITERAL);

    Function<String, AclBinding> topicAcl = t ->
        new AclBinding(
            new ResourcePattern(ResourceType.TOPIC, withPrefix(t), PatternType.LITERAL),
            new AccessControlEntry(tenantPrincipal(USER1).toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW));

    AdminClient adminClient = physicalCluster.superAdminClient();

    int aclsAddedByProducerConsumer = 6;
    TestUtils.waitForCondition(() -> getAclCount(adminClient) == aclsAddedByProducerConsumer,
        "ACLs are not fully created");

    int aclCount = getAclCount(adminClient);
    int maxAcls = Integer.parseInt(maxAclsPerTenant);
    for (int i = 0; i < maxAcls - aclCount; i++)
      adminClient.createAcls(Collections.singleton(topicAcl.apply("topic" + i))).all().get();

    // All 100 ACLs must be visible before the 101st attempt, so that its rejection is caused by
    // the limit and not by a lagging count.
    TestUtils.waitForCondition(() -> getAclCount(adminClient) == maxAcls, "ACLs are not fully created");

    TestUtils.assertFutureThrows(InvalidRequestException.class,
        adminClient.createAcls(Collections.singleton(topicAcl.apply("othertopic"))).all());

    double newAclsLimit = 100000.0;
    physicalCluster.superConfluentAdmin().alterClientQuotas(
        Collections.singletonList(new ClientQuotaAlteration(
            new ClientQuotaEntity(Collections.singletonMap("confluent-tenant", TENANT_A)),
            Collections.singletonList(new ClientQuotaAlteration.Op("acl_count", newAclsLimit))
        ))
    ).all().get();

    // The quota change takes effect asynchronously, so the create keeps failing with
    // InvalidRequestException until it does. After that the total must be 101.
    TestUtils.retryOnExceptionWithTimeout(() -> {
      adminClient.createAcls(Collections.singleton(topicAcl.apply("topic100"))).all().get();
      Assertions.assertEquals(maxAcls + 1, getAclCount(adminClient));
    });
  }

  // The principal is a plain User and the topic name has no tenant prefix. The super admin must
  // still be able to create, see and delete such an ACL. The delete is checked only by its future
  // completing without an exception.
  @Test
  public void testAclCreateDescribeDelete() throws Throwable {
    startTestHarness();
    AdminClient adminClient = physicalCluster.superAdminClient();

    AclBinding topicAcl = new AclBinding(
        new ResourcePattern(ResourceType.TOPIC, "test.topic", PatternType.LITERAL),
        new AccessControlEntry(new KafkaPrincipal("User", "user1").toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW));
    adminClient.createAcls(Collections.singleton(topicAcl)).all().get();

    TestUtils.waitForCondition(() -> getAclCount(adminClient) > 0, "ACL not visible after create");

    AclBindingFilter deleteFilter = new AclBindingFilter(
        new ResourcePatternFilter(ResourceType.TOPIC, "test.topic", PatternType.LITERAL),
        new AccessControlEntryFilter(new KafkaPrincipal("User", "user1").toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW));
    adminClient.deleteAcls(Collections.singletonList(deleteFilter)).all().get();
  }

  // Two bindings for the same tenant principal, on a topic and a group, are sent in one request,
  // and each per-binding future must complete normally.
  @Test
  public void testAclMultiTenantValidation() throws Throwable {
    startTestHarness();
    AdminClient superAdminClient = physicalCluster.superAdminClient();

    AclBinding user1TopicAcl =
        new AclBinding(
            new ResourcePattern(ResourceType.TOPIC, withPrefix("test.topic"), PatternType.LITERAL),
            new AccessControlEntry(tenantPrincipal(USER1).toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));
    AclBinding user1GroupAcl =
        new AclBinding(
            new ResourcePattern(ResourceType.GROUP, withPrefix("test.consumer.group"), PatternType.LITERAL),
            new AccessControlEntry(tenantPrincipal(USER1).toString(), "*", AclOperation.ALL, AclPermissionType.ALLOW));

    Map<AclBinding, KafkaFuture<Void>> result =
        superAdminClient.createAcls(Arrays.asList(user1TopicAcl, user1GroupAcl)).values();
    // createAcls returns one future for each binding in the request.
    Assertions.assertEquals(2, result.size());
    for (Map.Entry<AclBinding, KafkaFuture<Void>> entry : result.entrySet()) {
      // get() already throws if the binding failed. The next two asserts restate that the future
      // ended normally.
      entry.getValue().get();
      Assertions.assertTrue(entry.getValue().isDone());
      Assertions.assertFalse(entry.getValue().isCompletedExceptionally());
    }
  }

  // One request holding principals from two tenants must be rejected as a whole. all() fails with
  // an InvalidRequestException whose message starts with the scope error.
  @Test
  public void testAclMultiTenantValidationFailureMultipleTenants() throws Throwable {
    startTestHarness();
    AdminClient superAdminClient = physicalCluster.superAdminClient();

    AclBinding user1TopicAcl =
        new AclBinding(
            new ResourcePattern(ResourceType.TOPIC, withPrefix("test.topic"), PatternType.LITERAL),
            new AccessControlEntry(tenantPrincipal(USER1).toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));

    String tenantB = "tenantB";
    AclBinding user2TopicAcl =
        new AclBinding(
            new ResourcePattern(ResourceType.TOPIC, withPrefix(tenantB, "test.topic"), PatternType.LITERAL),
            new AccessControlEntry(tenantPrincipal(tenantB, USER1).toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));

    InvalidRequestException exception = (InvalidRequestException) TestUtils.assertFutureThrows(InvalidRequestException.class,
        superAdminClient.createAcls(Arrays.asList(user1TopicAcl, user2TopicAcl)).all());

    Assertions.assertTrue(exception.getMessage().startsWith("Internal error: Could not create ACLs because all principals are not in the same scope"));
  }

  // Mixing a plain User principal with a tenant principal in one request must fail with the same
  // scope error as mixing two tenants.
  @Test
  public void testAclMultiTenantValidationFailureMixed() throws Throwable {
    startTestHarness();
    AdminClient superAdminClient = physicalCluster.superAdminClient();

    AclBinding user1TopicAcl =
        new AclBinding(
            new ResourcePattern(ResourceType.TOPIC, withPrefix("test.topic"), PatternType.LITERAL),
            new AccessControlEntry(tenantPrincipal(USER1).toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));

    AclBinding nonMtAcl =
        new AclBinding(
            new ResourcePattern(ResourceType.TOPIC, "test.topic", PatternType.LITERAL),
            new AccessControlEntry(new KafkaPrincipal("User", "Bob").toString(), "*", AclOperation.READ, AclPermissionType.ALLOW));

    InvalidRequestException exception = (InvalidRequestException) TestUtils.assertFutureThrows(InvalidRequestException.class,
        superAdminClient.createAcls(Arrays.asList(nonMtAcl, user1TopicAcl)).all());

    Assertions.assertTrue(exception.getMessage().startsWith("Internal error: Could not create ACLs because all principals are not in the same scope"));
  }

  @Test
  public void testAuthorizerDisabledUsingAclLimit() throws Throwable {
    // Starts with an ACL limit of "0".
    startTestHarness("0");

    AclBinding topicAcl =
        new AclBinding(
            new ResourcePattern(ResourceType.TOPIC, "test.topic", PatternType.LITERAL),
            new AccessControlEntry(new KafkaPrincipal("User", USER1).toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW));

    // Null name, principal and host together with ANY types match every binding. This filter is
    // used for both describe and delete.
    AclBindingFilter topicFilter = new AclBindingFilter(
        new ResourcePatternFilter(ResourceType.ANY, null, PatternType.ANY),
        new AccessControlEntryFilter(null, null, AclOperation.ANY, AclPermissionType.ANY));

    try (Admin adminClient = createSaslSslAdmin(USER1, USER1_PASS, TENANT_A)) {
      // Only an ExecutionException is checked, and its cause must be InvalidRequestException. If a
      // call succeeds, nothing is asserted for it.
      try {
        adminClient.createAcls(Collections.singleton(topicAcl)).all().get();
      } catch (ExecutionException e) {
        Assertions.assertTrue(e.getCause() instanceof InvalidRequestException);
      }
      try {
        adminClient.describeAcls(topicFilter).values().get();
      } catch (ExecutionException e) {
        Assertions.assertTrue(e.getCause() instanceof InvalidRequestException);
      }
      try {
        adminClient.deleteAcls(Collections.singleton(topicFilter)).all().get();
      } catch (ExecutionException e) {
        Assertions.assertTrue(e.getCause() instanceof InvalidRequestException);
      }
    }

    // No ACLs were ever granted, yet user1 must be able to produce and user2 to consume.
    produceConsume(USER1, USER1_PASS, USER2, USER2_PASS, topic, consumerGroup);
  }

  // "$!" are not legal characters in a topic name, so an ACL on that literal resource must be
  // refused before it is stored. The message must start with the invalid-resource text.
  @Test
  public void testInvalidAcl() throws Exception {
    startTestHarness();
    AdminClient adminClient = physicalCluster.superAdminClient();

    AclBinding invalidResourceAcl = new AclBinding(
        new ResourcePattern(ResourceType.TOPIC, withPrefix("invalidTopic$!"), PatternType.LITERAL),
        new AccessControlEntry(tenantPrincipal(USER1).toString(), "*", AclOperation.WRITE, AclPermissionType.ALLOW));

    InvalidRequestException e = (InvalidRequestException) TestUtils.assertFutureThrows(
        InvalidRequestException.class,
        adminClient.createAcls(Collections.singleton(invalidResourceAcl)).all());
    Assertions.assertTrue(e.getMessage().startsWith(
        "Internal error: Could not create ACLs because following resource names are invalid :"),
        "Unexpected error message: " + e.getMessage());
  }

  // There are three stages. With only DESCRIBE on the topic, an idempotent send is expected to
  // fail with ClusterAuthorizationException. After ALL on the "another" prefix, it is expected to
  // fail with TopicAuthorizationException instead. After WRITE on the topic, the send must
  // succeed.
  @Test
  public void testAuthorizeByResourceType() throws Throwable {
    startTestHarness();
    physicalCluster.superAdminClient()
        .createTopics(Collections.singletonList(new NewTopic(withPrefix(topic), 1, (short) 1)))
        .all()
        .get();

    try (Admin adminClient = createSaslSslAdmin(USER1, USER1_PASS, TENANT_A)) {
      physicalCluster.newAclCommand()
          .addTopicAclArgs(tenantPrincipal(USER1), withPrefix(topic),
              AclOperation.DESCRIBE, PatternType.LITERAL)
          .execute();

      // The admin uses the bare topic name. Once the DESCRIBE grant is visible, describing it
      // stops throwing AuthorizationException.
      TestUtils.waitForCondition(() -> checkDescribeAuthorized(adminClient, "test.topic"), "ACL not applied within timeout");
      verifyIdempotentProducer(USER1, USER1_PASS, TENANT_A, topic, ClusterAuthorizationException.class);

      physicalCluster.newAclCommand()
          .addTopicAclArgs(tenantPrincipal(USER1), withPrefix("another"),
              AclOperation.ALL, PatternType.PREFIXED)
          .execute();
      // "another.topic" is never created, so once the ALL grant is visible the describe fails with
      // UnknownTopicOrPartitionException. checkDescribeAuthorized counts that as authorized.
      TestUtils.waitForCondition(() -> checkDescribeAuthorized(adminClient, "another.topic"), "ACL not applied within timeout");
      verifyIdempotentProducer(USER1, USER1_PASS, TENANT_A, topic, TopicAuthorizationException.class);

      physicalCluster.newAclCommand()
          .addTopicAclArgs(tenantPrincipal(USER1), withPrefix(topic),
              AclOperation.WRITE, PatternType.LITERAL)
          .execute();
      // DESCRIBE on test.topic already passes, so no describe check shows the WRITE grant has
      // reached the authorizer. The send is retried, each time with a new producer, until it does.
      TestUtils.retryOnExceptionWithTimeout(() -> {
        // verifyIdempotentProducer declares Throwable, but the retried callback may only throw
        // Exception, so any failure is wrapped to keep the retry going.
        try {
          verifyIdempotentProducer(USER1, USER1_PASS, TENANT_A, topic, null);
        } catch (Throwable e) {
          throw new Exception(e);
        }
      });
    }
  }

  // With an ACL limit of "0" and a registered tenant, an admin on the tenant listener creates a
  // topic with a bare name. The test then waits until listing shows that topic.
  @Test
  public void testSniRegisteredTenantCanConnect() throws Throwable {
    startTestHarness("0");
    try (Admin admin = createSaslSslAdmin(USER1, USER1_PASS, TENANT_A)) {
      String topicName = "sni-test-topic";
      admin.createTopics(Collections.singletonList(new NewTopic(topicName, 1, (short) 1)))
          .all().get();

      TestUtils.waitForCondition(
          () -> admin.listTopics().names().get().contains(topicName),
          "SNI client should be able to create and list topics");
    }
  }

  // "lkc-unknown" is never registered, so the test expects the listTopics future to fail. The test
  // only checks that it fails, not the cause.
  @Test
  public void testSniUnregisteredTenantRejected() throws Throwable {
    startTestHarness("0");
    try (Admin admin = createSaslSslAdmin(USER1, USER1_PASS, "lkc-unknown")) {
      Assertions.assertThrows(ExecutionException.class,
          () -> admin.listTopics().names().get(),
          "Unregistered tenant should not be able to list topics via SNI");
    }
  }

  // "lkc-BADCAPS" contains uppercase letters, and the test expects any request made with it to
  // fail.
  @Test
  public void testSniMalformedLkcRejected() throws Throwable {
    startTestHarness("0");
    try (Admin admin = createSaslSslAdmin(USER1, USER1_PASS, "lkc-BADCAPS")) {
      Assertions.assertThrows(ExecutionException.class,
          () -> admin.listTopics().names().get(),
          "Malformed LKC (uppercase) should be rejected via SNI");
    }
  }

  // The setup is built inline instead of through startTestHarness so that user1 can be added to
  // super.users on both the brokers and the controller. After that, tenant registration must
  // happen the same way.
  @Test
  public void testSuperUserViaTenantListener() throws Throwable {
    Properties brokerProps = new Properties();
    brokerProps.putAll(brokerConfig(maxAclsPerTenant));
    // Overrides the default list from brokerConfig. The entry is a plain User principal, yet the
    // test expects it to apply to user1 logging in through the tenant listener.
    brokerProps.put("super.users", "User:ANONYMOUS;User:broker;User:user1");
    Properties controllerProps = new Properties();
    controllerProps.putAll(controllerConfig(maxAclsPerTenant));
    controllerProps.put("super.users", "User:ANONYMOUS;User:broker;User:user1");
    testHarness = new IntegrationTestHarness(testInfo, 1);
    physicalCluster = testHarness.start(brokerProps, controllerProps);
    registerTenantInCpcMetadata(TENANT_A);

    try (Admin admin = createSaslSslAdmin(USER1, USER1_PASS, TENANT_A)) {
      // Unlike the SNI test, this topic name carries the tenant prefix.
      String topicName = withPrefix("super-user-test-topic");
      admin.createTopics(Collections.singletonList(new NewTopic(topicName, 1, (short) 1)))
          .all().get();

      TestUtils.waitForCondition(
          () -> admin.listTopics().names().get().contains(topicName),
          "Super user should be able to create and list topics via tenant listener");
    }

    // Verify that a non-super user is denied via the same tenant listener
    try (Admin admin = createSaslSslAdmin(USER2, USER2_PASS, TENANT_A)) {
      Assertions.assertThrows(ExecutionException.class,
          () -> admin.createTopics(Collections.singletonList(
              new NewTopic(withPrefix("not-allowed-topic"), 1, (short) 1)))
              .all().get(),
          "Non-super user should not be able to create topics without ACLs");
    }
  }

  // For TENANT_A this returns "lkc-tenanta_". The static overload below builds the same prefix for
  // any tenant id.
  private String tenantPrefix() {
    return tenantPrefix(TENANT_A);
  }

  private static String tenantPrefix(String tenantId) {
    return tenantId + "_";
  }

  // For example, withPrefix("test.topic") returns "lkc-tenanta_test.topic", which is the name that
  // ACLs and super-admin topic creation use.
  private String withPrefix(String name) {
    return tenantPrefix() + name;
  }

  private static String withPrefix(String tenantId, String name) {
    return tenantPrefix(tenantId) + name;
  }

  // For example, tenantPrincipal("user1") returns TenantUser:lkc-tenanta_user1. The principal name
  // is the tenant id, an underscore, and the username.
  private KafkaPrincipal tenantPrincipal(String username) {
    return new KafkaPrincipal("TenantUser", TENANT_A + "_" + username);
  }

  private static KafkaPrincipal tenantPrincipal(String tenantId, String username) {
    return new KafkaPrincipal("TenantUser", tenantId + "_" + username);
  }

  // Builds settings for a client that connects through the EXTERNAL listener with SASL PLAIN over
  // SSL. The username and password are placed into the JAAS string without escaping, so quotes in
  // them would break it. lkcId reaches the SSL engine factory through its own config key. The SNI
  // tests show that unregistered or malformed ids fail.
  private Properties saslSslClientProps(String username, String password, String lkcId) {
    Properties props = new Properties();
    props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, physicalCluster.kafkaCluster().bootstrapServers("EXTERNAL"));
    props.put(SaslConfigs.SASL_MECHANISM, "PLAIN");
    props.put(SaslConfigs.SASL_JAAS_CONFIG,
        "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"" + username + "\" password=\"" + password + "\";");

    props.put(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, trustStoreProps.get(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG));
    Object truststorePassword = trustStoreProps.get(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG);
    // The password is copied only when present, because Properties rejects null values.
    if (truststorePassword != null) {
      props.put(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, truststorePassword);
    }

    props.put(SslConfigs.SSL_ENGINE_FACTORY_CLASS_CONFIG, CpcSslEngineFactoryWithSni.class.getName());
    props.put("ssl.engine.factory.cpc.lkc.id", lkcId);

    props.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
    return props;
  }

  private Admin createSaslSslAdmin(String username, String password, String lkcId) {
    return Admin.create(saslSslClientProps(username, password, lkcId));
  }

  private KafkaProducer<String, String> createSaslSslProducer(String username, String password, String lkcId) {
    Properties props = saslSslClientProps(username, password, lkcId);
    props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    return new KafkaProducer<>(props);
  }

  // Same as createSaslSslProducer, except with idempotence turned on. verifyIdempotentProducer
  // uses only this producer.
  private KafkaProducer<String, String> createSaslSslIdempotentProducer(String username, String password, String lkcId) {
    Properties props = saslSslClientProps(username, password, lkcId);
    props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, "true");
    return new KafkaProducer<>(props);
  }

  private KafkaConsumer<String, String> createSaslSslConsumer(String username, String password, String lkcId, String groupId) {
    Properties props = saslSslClientProps(username, password, lkcId);
    props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
    // produceConsume writes all records before the consumer subscribes. Starting from the earliest
    // offset lets a new group read them.
    props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    return new KafkaConsumer<>(props);
  }

  private void addProducerAcls(String username, String topic, PatternType patternType) {
    addProducerAcls(TENANT_A, username, topic, patternType);
  }

  // The ACL command receives the tenant principal and the prefixed topic, and the pattern type
  // applies to that prefixed name.
  private void addProducerAcls(String tenantId, String username, String topic, PatternType patternType) {
    physicalCluster.newAclCommand()
        .produceAclArgs(tenantPrincipal(tenantId, username), withPrefix(tenantId, topic), patternType)
        .execute();
  }

  private void addConsumerAcls(String username, String topic, String consumerGroup, PatternType patternType) {
    addConsumerAcls(TENANT_A, username, topic, consumerGroup, patternType);
  }

  // The single pattern type applies to both the prefixed topic and the prefixed group.
  private void addConsumerAcls(String tenantId, String username, String topic, String consumerGroup, PatternType patternType) {
    physicalCluster.newAclCommand()
        .consumeAclArgs(
            tenantPrincipal(tenantId, username),
            withPrefix(tenantId, topic),
            withPrefix(tenantId, consumerGroup),
            patternType)
        .execute();
  }

  private void produceConsume(String producerUser, String producerPass,
      String consumerUser, String consumerPass,
      String topic, String consumerGroup) throws Exception {
    produceConsume(producerUser, producerPass, consumerUser, consumerPass, TENANT_A, topic, consumerGroup);
  }

  // Creates the prefixed topic as super admin, which is needed because auto-creation is off. It
  // then sends ten records one at a time, waiting on each, and polls with the bare topic name
  // until all ten arrive or 30 seconds pass. Calling it twice with the same tenant and topic
  // fails, because createTopics then throws TopicExistsException.
  private void produceConsume(String producerUser, String producerPass,
      String consumerUser, String consumerPass,
      String lkcId, String topic, String consumerGroup) throws Exception {
    physicalCluster.superAdminClient()
        .createTopics(Collections.singletonList(new NewTopic(withPrefix(lkcId, topic), 1, (short) 1)))
        .all()
        .get();

    int messageCount = 10;
    try (KafkaProducer<String, String> producer = createSaslSslProducer(producerUser, producerPass, lkcId)) {
      for (int i = 0; i < messageCount; i++) {
        producer.send(new ProducerRecord<>(topic, "key-" + i, "value-" + i)).get();
      }
    }

    try (KafkaConsumer<String, String> consumer = createSaslSslConsumer(consumerUser, consumerPass, lkcId, consumerGroup)) {
      consumer.subscribe(Collections.singletonList(topic));

      int totalReceived = 0;
      long deadline = System.currentTimeMillis() + 30000;
      // Each poll waits up to one second, so the loop may overshoot the 30 second deadline by
      // about that much.
      while (totalReceived < messageCount && System.currentTimeMillis() < deadline) {
        ConsumerRecords<String, String> records = consumer.poll(Duration.ofSeconds(1));
        totalReceived += records.count();
      }

      Assertions.assertEquals(messageCount, totalReceived, "Should consume all produced records");
    }
  }

  // partitionsFor must throw AuthorizationException. Assertions.fail throws an assertion error,
  // which this catch does not swallow, so a call that returns normally fails the test.
  private void verifyTopicAuthorizationFailure(String username, String password, String lkcId, String topic) {
    try (KafkaProducer<String, String> producer = createSaslSslProducer(username, password, lkcId)) {
      try {
        producer.partitionsFor(topic);
        Assertions.fail("Authorization should have failed");
      } catch (AuthorizationException e) {
        // Expected
      }
    }
  }

  private void verifyConsumerGroupAuthorizationFailure(String username, String password,
      String lkcId, String topic, String groupId) {
    // The catch wraps the whole try-with-resources block, so the consumer is already closed when
    // the expected exception is handled. As in the producer helper, fail's assertion error passes
    // through.
    try (KafkaConsumer<String, String> consumer = createSaslSslConsumer(username, password, lkcId, groupId)) {
      consumer.subscribe(Collections.singleton(topic));
      consumer.poll(Duration.ofSeconds(5));
      Assertions.fail("Authorization should have failed");
    } catch (AuthorizationException e) {
      // Expected
    }
  }

  // Returns true even when the returned list is empty. Only an AuthorizationException makes the
  // result false, and any other exception propagates.
  private boolean checkAuthorized(KafkaConsumer<?, ?> consumer, String topic) {
    try {
      consumer.partitionsFor(topic).size();
      return true;
    } catch (AuthorizationException e) {
      return false;
    }
  }

  // The ExecutionException's cause is rethrown so the outer catches can sort it. Authorization
  // failure returns false. An unknown topic returns true, because the request got past
  // authorization. Timeouts and all other errors are wrapped in a RuntimeException.
  private boolean checkDescribeAuthorized(Admin adminClient, String topic) {
    try {
      try {
        adminClient.describeTopics(Collections.singletonList(topic)).allTopicNames()
            .get(15, TimeUnit.SECONDS);
        return true;
      } catch (ExecutionException e) {
        throw e.getCause();
      }
    } catch (AuthorizationException e) {
      return false;
    } catch (UnknownTopicOrPartitionException e) {
      return true;
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  // A null exceptionClass means the send must succeed. Otherwise the send must throw a
  // KafkaException, and the expected type is checked on the exception itself when it is an
  // AuthorizationException, or otherwise on its cause.
  private void verifyIdempotentProducer(String username, String password, String lkcId,
      String topic,
      Class<? extends AuthorizationException> exceptionClass) throws Throwable {
    try (KafkaProducer<String, String> producer = createSaslSslIdempotentProducer(username, password, lkcId)) {
      if (exceptionClass != null) {
        KafkaException exception = Assertions.assertThrows(KafkaException.class,
            () -> KafkaTestUtils.sendRecords(producer, topic, 0, 1));

        if (exception instanceof AuthorizationException)
          Assertions.assertTrue(exceptionClass.isInstance(exception));
        else
          Assertions.assertTrue(exceptionClass.isInstance(exception.getCause()));
      } else {
        KafkaTestUtils.sendRecords(producer, topic, 0, 1);
      }
    }
  }

  // Counts every binding the super admin can describe, across all tenants and plain principals.
  // When the ACL limit tests count, only TENANT_A bindings exist.
  private static int getAclCount(AdminClient adminClient) throws InterruptedException, ExecutionException {
    return adminClient.describeAcls(
        new AclBindingFilter(
            new ResourcePatternFilter(ResourceType.ANY, null, PatternType.ANY),
            new AccessControlEntryFilter(null, null, AclOperation.ANY, AclPermissionType.ANY))
    ).values().get().size();
  }

  // Produces the tenant's record to the metadata topic, keyed by lkc id, and uses the id as its
  // name as well. It then waits until every CpcClusterMetadata instance returns non-null metadata
  // for that id.
  private void registerTenantInCpcMetadata(String lkcId) throws Exception {
    physicalCluster.kafkaCluster().produceCpcTenantData(
        CPC_METADATA_TOPIC, lkcId, activeTenantMetadata(lkcId, lkcId));

    List<BasePhysicalClusterMetadata> instances =
        physicalCluster.clusterMetadataInstances(CpcClusterMetadata.class);
    TestUtils.waitForCondition(
        () -> instances.stream().allMatch(i -> i.metadata(lkcId) != null),
        "CpcClusterMetadata should have consumed tenant metadata for " + lkcId);
  }

  // Fixed test values: producer byte rate 10 MiB (10485760), consumer byte rate 30 MiB, 5000
  // partitions and 8 MiB maximum message size. The lifecycle metadata gets the current time and a
  // null second argument.
  private static CpcLogicalClusterMetadata activeTenantMetadata(String lkcId, String name) {
    return CpcLogicalClusterMetadata.builder()
        .logicalClusterId(lkcId)
        .logicalClusterName(name)
        .organizationId("testOrg")
        .environmentId("testEnv")
        .producerByteRate(10 * 1024 * 1024L)
        .consumerByteRate(30 * 1024 * 1024L)
        .maxPartitions(5000)
        .maxMessageSizeBytes(8 * 1024 * 1024)
        .lifecycleMetadata(new CpcLogicalClusterMetadata.LifecycleMetadata(new Date(), null))
        .build();
  }
}
