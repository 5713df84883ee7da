/*
 * Exercises ClusterLinkPolicyConfig's checks on cluster-link settings. Each test builds a plain
 * string map and constructs a policy from broker-side settings, usually empty and once with a k2
 * enable flag. It then calls validateSecurityConfigs, validateClusterLinkConfigs or the static
 * validateBootstrap and asserts either a normal return or a PolicyViolationException /
 * InvalidConfigurationException with an exact or contained message. The topic-views flag lives in
 * MultiTenantConfigDynamicState rather than in the policy, so the AfterEach hook turns it back off
 * after each test. The JAAS tests share one nested-provider string and a helper that places a
 * single option key into an otherwise ordinary OAuth login line.
 */
package io.confluent.kafka.server.plugins.policy;

import io.confluent.kafka.multitenant.MultiTenantConfigDynamicState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kafka.server.link.ClusterLinkConfig;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.errors.InvalidConfigurationException;
import org.apache.kafka.common.errors.PolicyViolationException;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.apache.kafka.clients.CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ClusterLinkPolicyConfigTest {

  /**
   * OAuth login line that declares its own config.providers entry, backed by
   * DirectoryConfigProvider, and then references it through a ${dir:...} placeholder in an option
   * value. The nested-provider tests reuse it unchanged for both sasl.jaas.config and
   * local.sasl.jaas.config, under outbound, inbound and bidirectional-inbound links, and each
   * expects the "must not define config.providers" rejection.
   */
  private static final String NESTED_CONFIG_PROVIDER_JAAS =
      "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
          + "clientId=\"c\" clientSecret=\"s\" "
          + "config.providers=\"dir\" "
          + "config.providers.dir.class="
          + "\"org.apache.kafka.common.config.provider.DirectoryConfigProvider\" "
          + "ssl.protocol=\"${dir:/etc:hostname}\";";

  /**
   * Runs after each test so that the topic-views flag is off again. testMirrorTopicSyncConfigsK2
   * sets the flag through a fresh MultiTenantConfigDynamicState and then relies on the policy
   * seeing it, so that state outlives the instance that set it. Without this reset, later
   * sync-list checks would run with views still enabled.
   */
  @AfterEach
  public void resetDynamicState() {
    setTopicViewsEnabled(false);
  }

  @Test
  public void testValidateSecurityProtocol() {
    // With all three arguments null the helper puts no keys, so validation runs on an empty map
    // and is expected not to throw.
    testValidateSecurityProtocol(null, null, null);
    // A bootstrap address alone, with no connection mode and no protocol, passes.
    testValidateSecurityProtocol("localhost:9071", null, null);
    testValidateSecurityProtocol("localhost:9071", "OUTBOUND", null);
    // An INBOUND link with PLAINTEXT to localhost passes.
    testValidateSecurityProtocol("localhost:9071", "INBOUND", SecurityProtocol.PLAINTEXT.name);
    // OUTBOUND PLAINTEXT to localhost is accepted here, but the same mode and protocol to the
    // test.* cloud host fail in testValidateSecurityProtocolFailure. For this pair the bootstrap
    // host alone decides the result.
    testValidateSecurityProtocol("localhost:9071", "OUTBOUND", SecurityProtocol.PLAINTEXT.name);
    // SASL_SSL is the protocol that passes for an outbound link to the cloud-style host.
    testValidateSecurityProtocol("test.confluent.cloud:9071", "OUTBOUND", SecurityProtocol.SASL_SSL.name);
  }

  @Test
  public void testValidateJaasConfig() {
    // The same map is passed to the constructor and to validateSecurityConfigs, so here the link
    // settings also act as broker settings.
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    configs.put(SaslConfigs.SASL_MECHANISM, "PLAIN");
    // The password value is written with doubled quotes and the line has no closing semicolon, so
    // the JAAS text cannot be parsed. The failure surfaces as InvalidConfigurationException, not
    // as a policy violation.
    configs.put(SaslConfigs.SASL_JAAS_CONFIG,
                "org.apache.kafka.common.security.plain.PlainLoginModule "
                    + "required username=\"xxxxx\" password=\"\"xxxxx\"\"");
    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(configs);

    InvalidConfigurationException ex = assertThrows(
        InvalidConfigurationException.class,
        () -> policyConfig.validateSecurityConfigs(configs));
    // The message names only the key; the JAAS value does not appear in it.
    assertEquals("sasl.jaas.config could not be loaded.", ex.getMessage());
  }

  @Test
  public void testValidateSecurityProtocolFailure() {
    // Matched as a substring, so any detail the validator appends after this prefix does not break
    // the three assertions below.
    String errMsg = "Invalid security.protocol";

    // Case 1 of 3: an outbound link to the cloud-style host with PLAINTEXT is rejected, although
    // the same pair to localhost passes above.
    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> testValidateSecurityProtocol(
            "test.confluent.cloud:9071", "OUTBOUND", SecurityProtocol.PLAINTEXT.name));
    assertTrue(ex.getMessage().contains(errMsg), ex.getMessage());

    // Case 2 of 3: SASL_PLAINTEXT to the same host is rejected as well.
    ex = assertThrows(
        PolicyViolationException.class,
        () -> testValidateSecurityProtocol(
            "test.confluent.cloud:9071", "OUTBOUND", SecurityProtocol.SASL_PLAINTEXT.name));
    assertTrue(ex.getMessage().contains(errMsg), ex.getMessage());

    // Case 3 of 3: plain SSL is rejected too. Of the protocols tried against this host, only
    // SASL_SSL passes, in testValidateSecurityProtocol.
    ex = assertThrows(
        PolicyViolationException.class,
        () -> testValidateSecurityProtocol(
            "test.confluent.cloud:9071", "OUTBOUND", SecurityProtocol.SSL.name));
    assertTrue(ex.getMessage().contains(errMsg), ex.getMessage());
  }

  /**
   * Builds a link map in which each null argument leaves its key out, so tests can express "not
   * set" rather than an empty value. It validates that map against a policy built from empty
   * broker settings. Exceptions propagate to the caller: the passing cases call it directly, while
   * the failure test wraps it in assertThrows.
   */
  private void testValidateSecurityProtocol(String bootstrapServers,
      String connectionMode,
      String securityProtocol) {
    Map<String, String> configs = new HashMap<>();
    if (bootstrapServers != null) {
      configs.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    }
    if (connectionMode != null) {
      configs.put(ClusterLinkConfig.ConnectionModeProp(), connectionMode);
    }
    if (securityProtocol != null) {
      configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, securityProtocol);
    }
    Map<String, String> brokerConfigs = new HashMap<>();
    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(brokerConfigs);
    policyConfig.validateSecurityConfigs(configs);
  }

  @Test
  public void testMirrorTopicSyncConfigs() {
    Map<String, String> linkConfigs = new HashMap<>();
    linkConfigs.put(BOOTSTRAP_SERVERS_CONFIG, "localhost:1234");
    // Empty broker settings give the standard policy, with no k2 flag.
    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());
    // No topic-config sync list at all passes.
    policyConfig.validateClusterLinkConfigs(linkConfigs);

    // flush.ms is not in the allowed sync list, so a list naming only it is rejected.
    linkConfigs.put(ClusterLinkConfig.TopicConfigSyncIncludeProp(), "flush.ms");
    assertThrows(PolicyViolationException.class,
        () -> policyConfig.validateClusterLinkConfigs(linkConfigs));

    // Three retention-related names, comma-separated with no spaces, are all allowed and pass
    // together.
    linkConfigs.put(ClusterLinkConfig.TopicConfigSyncIncludeProp(), "retention.ms,retention.bytes,delete.retention.ms");
    policyConfig.validateClusterLinkConfigs(linkConfigs);

    // A single disallowed entry rejects the whole list, even though retention.ms on its own is
    // allowed.
    linkConfigs.put(ClusterLinkConfig.TopicConfigSyncIncludeProp(), "retention.ms,flush.ms");
    assertThrows(PolicyViolationException.class,
        () -> policyConfig.validateClusterLinkConfigs(linkConfigs));
  }

  /**
   * Writes the views flag as a Boolean under confluent.topic.views.enable through a new
   * MultiTenantConfigDynamicState. The K2 test relies on the policy seeing this value afterwards,
   * so the effect is not tied to the instance created here.
   */
  private static void setTopicViewsEnabled(boolean value) {
    new MultiTenantConfigDynamicState().configure(Map.of(
        "confluent.topic.views.enable", Boolean.valueOf(value)
    ));
  }

  @Test
  public void testMirrorTopicSyncConfigsK2() {
    Map<String, String> linkConfigs = new HashMap<>();
    linkConfigs.put(BOOTSTRAP_SERVERS_CONFIG, "localhost:1234");
    // Mixes an ordinary topic setting with confluent.view.sql, so the outcome hinges on whether
    // the view setting is allowed.
    linkConfigs.put(ClusterLinkConfig.TopicConfigSyncIncludeProp(), "retention.ms,confluent.view.sql");

    ClusterLinkPolicyConfig standardPolicy = new ClusterLinkPolicyConfig(Collections.emptyMap());
    // Differs from standardPolicy only by the k2 broker flag, given as the string "true".
    ClusterLinkPolicyConfig k2Policy = new ClusterLinkPolicyConfig(
        Collections.singletonMap("confluent.cluster.link.k2.enable", "true")
    );

    // Enable topic views, both pass
    setTopicViewsEnabled(true);
    // With views enabled, both the standard and the k2 policy accept confluent.view.sql.
    standardPolicy.validateClusterLinkConfigs(linkConfigs);
    k2Policy.validateClusterLinkConfigs(linkConfigs);

    // Disable topic views, confluent.view.sql should not be in the allowed list
    setTopicViewsEnabled(false);
    // After views are turned off, the same list fails for both policies. The view setting is now
    // disallowed, and retention.ms does not save the list.
    assertThrows(PolicyViolationException.class,
        () -> standardPolicy.validateClusterLinkConfigs(linkConfigs));
    assertThrows(PolicyViolationException.class,
        () -> k2Policy.validateClusterLinkConfigs(linkConfigs));

    // Dropping the view setting makes the k2 policy accept the list again, so retention.ms and
    // delete.retention.ms stay allowed for k2 with views off.
    linkConfigs.put(ClusterLinkConfig.TopicConfigSyncIncludeProp(), "retention.ms,delete.retention.ms");
    k2Policy.validateClusterLinkConfigs(linkConfigs);

    // Topic view disabled, non view config should fail for k2
    linkConfigs.put(ClusterLinkConfig.TopicConfigSyncIncludeProp(), "max.decompressed.message.bytes");
    // max.decompressed.message.bytes is rejected by the k2 policy here; this test does not check
    // the standard policy against it.
    assertThrows(PolicyViolationException.class,
        () -> k2Policy.validateClusterLinkConfigs(linkConfigs));
  }

  /**
   * validateBootstrap is static and reads both the bootstrap list and the suffix override from the
   * one map it is given.
   */
  @Test
  public void testValidateIntranetBootstrap() {
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "localhost:1234");
    // A localhost address passes.
    ClusterLinkPolicyConfig.validateBootstrap(configs);

    // A host under the intranet.* cloud suffix is rejected with no suffix setting present.
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "pkc-xxx.intranet.confluent.cloud:1234");
    String errMsg = "Invalid bootstrap addresses or ports that cannot be used for cluster links on Confluent Cloud";
    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> ClusterLinkPolicyConfig.validateBootstrap(configs));
    // Substring match on the shared message, so the offending address may be appended without
    // breaking the test.
    assertTrue(ex.getMessage().contains(errMsg), ex.getMessage());

    // The suffix override and the bootstrap address are placed in the same map. A host ending in
    // the configured suffix is then rejected too, which shows the check honors the suffixes given
    // in that map.
    configs.put("confluent.ccloud.intranet.host.suffixes", ".intranet.fedramp.confluent");
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "pkc-xxx.intranet.fedramp.confluent:1234");
    ex = assertThrows(
        PolicyViolationException.class,
        () -> ClusterLinkPolicyConfig.validateBootstrap(configs));
    assertTrue(ex.getMessage().contains(errMsg), ex.getMessage());
  }

  // ============================================================================
  // Tests for local.* prefixed config validation (local.sasl.*, local.security.protocol)
  // ============================================================================

  @Test
  public void testLocalPrefixedSaslLoginCallbackHandlerValidation() {
    // Setup config with a malicious local.sasl.login.callback.handler.class that should be blocked
    Map<String, String> configs = new HashMap<>();
    // Base outbound SASL_SSL settings with OAUTHBEARER. The remaining tests in this group vary a
    // single local.* key on top of a similar base.
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    configs.put(SaslConfigs.SASL_MECHANISM, "OAUTHBEARER");

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    // Test that local.sasl.login.callback.handler.class is validated
    configs.put(ClusterLinkConfig.LocalPrefix() + SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS,
        "io.confluent.kafka.clients.plugins.auth.token.TokenUserLoginCallbackHandler");

    // A local-prefixed login callback handler naming a class other than the one permitted is
    // rejected, just as an unprefixed key would be.
    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "local.sasl.login.callback.handler.class should be validated to prevent SSRF attacks");
    // Exact match: the message echoes the key with its local. prefix and the value given, then
    // names the single handler class allowed.
    assertEquals(
        "local.sasl.login.callback.handler.class=io.confluent.kafka.clients.plugins.auth.token.TokenUserLoginCallbackHandler, " +
            "can only be set to class org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler",
        ex.getMessage());
  }

  @Test
  public void testLocalPrefixedSaslMechanismValidation() {
    // No top-level sasl.mechanism is set, so the rejection below can only come from the
    // local-prefixed key.
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    // Test that local.sasl.mechanism is validated
    configs.put(ClusterLinkConfig.LocalPrefix() + SaslConfigs.SASL_MECHANISM, "INVALID_MECHANISM");

    // local.sasl.mechanism is checked against the supported set even when the unprefixed mechanism
    // is absent.
    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "local.sasl.mechanism should be validated");
    // The message lists the four accepted mechanisms in sorted order; adding or removing a
    // mechanism changes this expected text.
    assertEquals("local.sasl.mechanism=INVALID_MECHANISM must be one of: [OAUTHBEARER, PLAIN, SCRAM-SHA-256, SCRAM-SHA-512]",
        ex.getMessage());
  }

  @Test
  public void testLocalPrefixedSaslJaasConfigValidation() {
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    configs.put(SaslConfigs.SASL_MECHANISM, "PLAIN");

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    // Test that local.sasl.jaas.config is validated for login module
    configs.put(ClusterLinkConfig.LocalPrefix() + SaslConfigs.SASL_JAAS_CONFIG,
        "com.example.InvalidLoginModule required username=\"test\" password=\"test\";");

    // A login module outside the permitted set is rejected for the local-prefixed JAAS key, even
    // though the username and password options are well formed.
    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "local.sasl.jaas.config should be validated for login module");
    // The message quotes the rejected module and then lists the three permitted login module
    // classes in sorted order.
    assertEquals(
        "local.sasl.jaas.config contains unsupported login module 'com.example.InvalidLoginModule', " +
            "must be one of: [org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule, " +
            "org.apache.kafka.common.security.plain.PlainLoginModule, " +
            "org.apache.kafka.common.security.scram.ScramLoginModule]",
        ex.getMessage());
  }

  @Test
  public void testLocalPrefixedOAuthTokenEndpointValidation() {
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    configs.put(SaslConfigs.SASL_MECHANISM, "OAUTHBEARER");

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    // Test that local.sasl.oauthbearer.token.endpoint.url with unsupported protocol is rejected
    configs.put(ClusterLinkConfig.LocalPrefix() + SaslConfigs.SASL_OAUTHBEARER_TOKEN_ENDPOINT_URL,
        "ftp://attacker-controlled.example.com/token");

    // A local-prefixed OAuth token endpoint with an ftp scheme is rejected.
    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "local.sasl.oauthbearer.token.endpoint.url should be validated for unsupported protocols");
    // Exact match: the message repeats the full URL and the parsed scheme, and states that only
    // http and https are allowed.
    assertEquals(
        "local.sasl.oauthbearer.token.endpoint.url=ftp://attacker-controlled.example.com/token " +
            "contains unsupported protocol 'ftp', only http and https are supported.",
        ex.getMessage());
  }

  @Test
  public void testLocalPrefixedSecurityProtocolValidation() {
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");

    // No top-level security.protocol is set, so only the local-prefixed protocol is under test.
    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    // Test that local.security.protocol is validated
    configs.put(ClusterLinkConfig.LocalPrefix() + CommonClientConfigs.SECURITY_PROTOCOL_CONFIG,
        SecurityProtocol.PLAINTEXT.name);

    // local.security.protocol=PLAINTEXT is rejected for an outbound link.
    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "local.security.protocol should be validated");
    // The message states that SASL_SSL is the only value accepted for the local protocol.
    assertEquals("Invalid local.security.protocol PLAINTEXT, it must be SASL_SSL.",
        ex.getMessage());
  }

  // ============================================================================
  // Nested config.providers in sasl.jaas.config and local.sasl.jaas.config must be rejected.
  // ============================================================================

  @Test
  public void testRejectsNestedConfigProvidersInJaasConfig() {
    // Outbound SASL_SSL with no sasl.mechanism key: the rejection comes from the JAAS content, not
    // from the mechanism checks.
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    configs.put(SaslConfigs.SASL_JAAS_CONFIG, NESTED_CONFIG_PROVIDER_JAAS);

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "sasl.jaas.config with nested config.providers should be rejected");
    // The message names the unprefixed key the option was found in.
    assertEquals("sasl.jaas.config must not define config.providers.", ex.getMessage());
  }

  @Test
  public void testRejectsNestedConfigProvidersInLocalJaasConfig() {
    // The same nested-provider JAAS line goes under the local-prefixed key, with no unprefixed
    // JAAS config present.
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    configs.put(ClusterLinkConfig.LocalPrefix() + SaslConfigs.SASL_JAAS_CONFIG, NESTED_CONFIG_PROVIDER_JAAS);

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "local.sasl.jaas.config with nested config.providers should be rejected");
    // Here the message carries the local. prefix, so the reported key follows whichever key held
    // the JAAS text.
    assertEquals("local.sasl.jaas.config must not define config.providers.", ex.getMessage());
  }

  @Test
  public void testAllowsNormalOAuthJaasConfig() {
    // Control case for the nested-provider tests: a similar OAuth line with only clientId,
    // clientSecret and scope.
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    configs.put(SaslConfigs.SASL_JAAS_CONFIG,
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
            + "clientId=\"c\" clientSecret=\"s\" scope=\"x\";");

    // Normal JAAS config without config.providers must still pass.
    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());
    // Expected to return without throwing, even with no sasl.mechanism key, so the
    // config.providers rejection is specific to that option.
    policyConfig.validateSecurityConfigs(configs);
  }

  @Test
  public void testRejectsNestedConfigProvidersInInboundJaasConfig() {
    // Inbound link with no security.protocol, which the inbound PLAINTEXT case above shows is
    // accepted.
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    // Inbound link: nested config.providers are still rejected.
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "INBOUND");
    configs.put(SaslConfigs.SASL_JAAS_CONFIG, NESTED_CONFIG_PROVIDER_JAAS);

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    // The JAAS check still applies to an inbound link, so link direction does not exempt it.
    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "sasl.jaas.config with nested config.providers should be rejected even for inbound links");
    assertEquals("sasl.jaas.config must not define config.providers.", ex.getMessage());
  }

  @Test
  public void testRejectsNestedConfigProvidersInBidirectionalInboundJaasConfig() {
    // Sets BIDIRECTIONAL link mode together with an INBOUND connection mode.
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    // Bidirectional link with an inbound connection: nested config.providers are still rejected.
    configs.put(ClusterLinkConfig.LinkModeProp(), "BIDIRECTIONAL");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "INBOUND");
    configs.put(SaslConfigs.SASL_JAAS_CONFIG, NESTED_CONFIG_PROVIDER_JAAS);

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    // Rejected the same way as the plain inbound case; the link mode does not skip the JAAS check.
    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "nested config.providers should be rejected for a bidirectional inbound link");
    assertEquals("sasl.jaas.config must not define config.providers.", ex.getMessage());
  }

  @Test
  public void testRejectsNestedConfigProvidersInInboundLocalJaasConfig() {
    // Inbound link with the nested-provider line under the local-prefixed key only.
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "INBOUND");
    configs.put(ClusterLinkConfig.LocalPrefix() + SaslConfigs.SASL_JAAS_CONFIG, NESTED_CONFIG_PROVIDER_JAAS);

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "local.sasl.jaas.config with nested config.providers should be rejected even for inbound links");
    // The local-prefixed key is named in the message here too, matching the outbound local case.
    assertEquals("local.sasl.jaas.config must not define config.providers.", ex.getMessage());
  }

  @Test
  public void testAllowsNormalOAuthJaasConfigInbound() {
    // Inbound counterpart of testAllowsNormalOAuthJaasConfig, using the same ordinary OAuth line.
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "INBOUND");
    configs.put(SaslConfigs.SASL_JAAS_CONFIG,
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
            + "clientId=\"c\" clientSecret=\"s\" scope=\"x\";");

    // A normal JAAS options string for an inbound link must still pass.
    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());
    // Expected to pass, which shows the inbound rejections above come from config.providers and
    // not from inbound mode itself.
    policyConfig.validateSecurityConfigs(configs);
  }

  /** A JAAS options string for a SASL/OAuth login module referencing a local filesystem path. */
  private static String jaasWithOption(String option) {
    // Puts the given option after clientId and clientSecret with a filesystem-path value, so
    // callers differ only in the option key. The rejection tests expect the message to name
    // exactly that key, while ssl.truststore.certificates must pass.
    return "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
        + "clientId=\"c\" clientSecret=\"s\" " + option + "=\"/etc/passwd\";";
  }

  @Test
  public void testRejectsSslTruststoreLocationInJaasConfig() {
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    // A truststore location inside the unprefixed JAAS options.
    configs.put(SaslConfigs.SASL_JAAS_CONFIG, jaasWithOption("ssl.truststore.location"));

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "sasl.jaas.config with nested ssl.truststore.location should be rejected");
    // The rejection names the key that held the option and the option name, with a trailing
    // period.
    assertEquals("sasl.jaas.config must not define ssl.truststore.location.", ex.getMessage());
  }

  @Test
  public void testRejectsSslKeystoreLocationInLocalJaasConfig() {
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    // A keystore location placed in the local-prefixed JAAS options instead.
    configs.put(ClusterLinkConfig.LocalPrefix() + SaslConfigs.SASL_JAAS_CONFIG,
        jaasWithOption("ssl.keystore.location"));

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "local.sasl.jaas.config with nested ssl.keystore.location should be rejected");
    // The local. prefix appears in the reported key because the option came from
    // local.sasl.jaas.config.
    assertEquals("local.sasl.jaas.config must not define ssl.keystore.location.", ex.getMessage());
  }

  @Test
  public void testRejectsSslEngineFactoryClassInJaasConfig() {
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    // The option here is a class name, not a path, though the helper still gives it a path value.
    configs.put(SaslConfigs.SASL_JAAS_CONFIG, jaasWithOption("ssl.engine.factory.class"));

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "sasl.jaas.config with nested ssl.engine.factory.class should be rejected");
    // The value does not affect the outcome: the option name alone triggers the rejection.
    assertEquals("sasl.jaas.config must not define ssl.engine.factory.class.", ex.getMessage());
  }

  @Test
  public void testRejectsSslKeystorePasswordInLocalJaasConfig() {
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    // A keystore password, which is not a path, is still in the forbidden option set.
    configs.put(ClusterLinkConfig.LocalPrefix() + SaslConfigs.SASL_JAAS_CONFIG,
        jaasWithOption("ssl.keystore.password"));

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "local.sasl.jaas.config with nested ssl.keystore.password should be rejected");
    // Same message shape as the other local-prefixed rejections.
    assertEquals("local.sasl.jaas.config must not define ssl.keystore.password.", ex.getMessage());
  }

  @Test
  public void testRejectsSaslAssertionPrivateKeyFileInJaasConfig() {
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    // An OAuth assertion private-key file option in the unprefixed JAAS line.
    configs.put(SaslConfigs.SASL_JAAS_CONFIG,
        jaasWithOption("sasl.oauthbearer.assertion.private.key.file"));

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "sasl.jaas.config with nested sasl.oauthbearer.assertion.private.key.file should be rejected");
    // Options carrying the sasl.oauthbearer prefix are checked as well, not only ssl.* names.
    assertEquals("sasl.jaas.config must not define sasl.oauthbearer.assertion.private.key.file.",
        ex.getMessage());
  }

  @Test
  public void testRejectsSaslLoginClassInLocalJaasConfig() {
    Map<String, String> configs = new HashMap<>();
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    // sasl.login.class inside the local-prefixed JAAS options.
    configs.put(ClusterLinkConfig.LocalPrefix() + SaslConfigs.SASL_JAAS_CONFIG,
        jaasWithOption("sasl.login.class"));

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs),
        "local.sasl.jaas.config with nested sasl.login.class should be rejected");
    // Rejected with the local-prefixed key named.
    assertEquals("local.sasl.jaas.config must not define sasl.login.class.", ex.getMessage());
  }

  @Test
  public void testReportsLowestForbiddenOptionDeterministically() {
    // Two forbidden options on a single line; regardless of source order, the
    // lexicographically-lowest option is reported.
    Map<String, String> configs = new HashMap<>();
    // Outbound SASL_SSL base with two forbidden options in the JAAS line.
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    // "ssl.engine.factory.class" sorts before "ssl.truststore.location".
    configs.put(SaslConfigs.SASL_JAAS_CONFIG,
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required "
            + "ssl.truststore.location=\"/etc/passwd\" ssl.engine.factory.class=\"x\";");

    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());

    // Exactly one option is reported, even though two forbidden options are present.
    PolicyViolationException ex = assertThrows(
        PolicyViolationException.class,
        () -> policyConfig.validateSecurityConfigs(configs));
    // Compared character by character, "ssl.e..." sorts before "ssl.t..." because 'e' < 't'. So
    // ssl.engine.factory.class is reported even though ssl.truststore.location comes first in the
    // text.
    assertEquals("sasl.jaas.config must not define ssl.engine.factory.class.", ex.getMessage());
  }

  @Test
  public void testAllowsInlineSslCertificatesInJaasConfig() {
    Map<String, String> configs = new HashMap<>();
    // Outbound SASL_SSL base for the allowed-option case.
    configs.put(BOOTSTRAP_SERVERS_CONFIG, "test.confluent.cloud:9071");
    configs.put(ClusterLinkConfig.ConnectionModeProp(), "OUTBOUND");
    configs.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);
    // In-memory certificate options must NOT be rejected.
    configs.put(SaslConfigs.SASL_JAAS_CONFIG, jaasWithOption("ssl.truststore.certificates"));

    // ssl.truststore.certificates shares the ssl.truststore prefix with the rejected
    // ssl.truststore.location. Because it passes, the check must match whole option names rather
    // than that prefix.
    ClusterLinkPolicyConfig policyConfig = new ClusterLinkPolicyConfig(Collections.emptyMap());
    // Expected to return normally; any exception fails the test.
    policyConfig.validateSecurityConfigs(configs);
  }
}
