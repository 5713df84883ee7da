/*
 * Unit tests for CpcPrincipalBuilder, checking how it turns Kafka authentication contexts into
 * principals and how it round-trips principals through its serialize/deserialize pair. On a
 * listener named in the multi-tenant config, an SNI host name that carries a logical cluster id is
 * expected to produce a MultiTenantPrincipal, with org and env taken from injected cluster
 * metadata; other contexts fall back to the plain anonymous KafkaPrincipal. Each test gets a
 * freshly configured builder, and tests that expect success must inject mocked metadata through
 * setCpcClusterMetadata before calling build. Small helpers fake SSL sessions with or without a
 * client certificate, and build an unsigned JWT carrying a groups claim.
 */
package io.confluent.kafka.cpc.multitenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.kafka.multitenant.BasePhysicalClusterMetadata;
import io.confluent.kafka.multitenant.MultiTenantPrincipal;
import io.confluent.kafka.multitenant.TenantMetadata;
import io.confluent.kafka.security.authenticator.OAuthKafkaPrincipalBuilder;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.sasl.SaslServer;

import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.security.auth.ConfluentPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.PlaintextAuthenticationContext;
import org.apache.kafka.common.security.auth.SaslAuthenticationContext;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.auth.SslAuthenticationContext;
import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerSaslServer;
import org.apache.kafka.server.multitenant.LogicalClusterMetadata;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CpcPrincipalBuilderTest {

    /**
     * Cluster id the tests expect the builder to pull from SNI_HOSTNAME; the mocked metadata is
     * keyed on exactly this value, so if the two disagree the lookup returns Mockito's default
     * null and the success tests fail.
     */
    private static final String LKC_ID = "lkc-abc";
    private static final String SNI_HOSTNAME = "lkc-abc-pkc1-us-west-2.aws.glb.confluent.cloud";
    /**
     * Registered as the tenant listener in setUp; the non-tenant tests use "INTERNAL" precisely
     * because it is absent from that list.
     */
    private static final String LISTENER_NAME = "EXTERNAL";
    /**
     * Org and env ids returned by the mocked LogicalClusterMetadata, so the tests can check they
     * are copied into TenantMetadata.
     */
    private static final String ORG_ID = "org-123";
    private static final String ENV_ID = "env-456";

    /**
     * Recreated before every test by setUp, so metadata injected in one test never leaks into
     * another.
     */
    private CpcPrincipalBuilder builder;

    @BeforeEach
    void setUp() {
        builder = new CpcPrincipalBuilder();

        // A mutable map is used here, unlike the Map.of call in the no-multi-tenancy test.
        Map<String, Object> configs = new HashMap<>();
        configs.put("broker.session.uuid", "test-uuid");
        // Enable multi-tenancy by setting tenant listener names
        configs.put("confluent.multitenant.listener.names", LISTENER_NAME);
        // configure must run before build or serialize, since it decides which listeners are
        // treated as multi-tenant.
        builder.configure(configs);
    }

    // ==================== Happy Path Tests ====================

    @Test
    void testSslWithSniReturnsMultiTenantPrincipal() throws Exception {
        // Without this injection build throws "CPC cluster metadata not initialized", as a later
        // test shows.
        setupMockCpcClusterMetadata();

        // getPeerPrincipal throws, so the builder has no certificate identity and the user is
        // expected to be ANONYMOUS.
        SSLSession sslSession = createSslSessionWithoutCert();
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(SNI_HOSTNAME);
        SslAuthenticationContext context = new SslAuthenticationContext(
            sslSession,
            InetAddress.getLoopbackAddress(),
            LISTENER_NAME,
            sniHostName
        );

        KafkaPrincipal principal = builder.build(context);

        assertInstanceOf(MultiTenantPrincipal.class, principal);
        MultiTenantPrincipal mtPrincipal = (MultiTenantPrincipal) principal;
        assertEquals("ANONYMOUS", mtPrincipal.user());
        assertEquals(LKC_ID, mtPrincipal.tenantMetadata().clusterId);
        // The principal name joins the cluster id and user with an underscore: "lkc-abc" + "_" +
        // "ANONYMOUS" gives "lkc-abc_ANONYMOUS".
        assertEquals("lkc-abc_ANONYMOUS", mtPrincipal.getName());
        assertEquals("TenantUser", mtPrincipal.getPrincipalType());
    }

    @Test
    void testSslWithSniAndMtlsReturnsCorrectUser() throws Exception {
        setupMockCpcClusterMetadata();

        // With a client certificate, the full distinguished name becomes the user unchanged, so
        // the name is "lkc-abc_CN=myclient,O=TestOrg".
        String certDn = "CN=myclient,O=TestOrg";
        SSLSession sslSession = createSslSessionWithCert(certDn);
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(SNI_HOSTNAME);
        SslAuthenticationContext context = new SslAuthenticationContext(
            sslSession,
            InetAddress.getLoopbackAddress(),
            LISTENER_NAME,
            sniHostName
        );

        KafkaPrincipal principal = builder.build(context);

        assertInstanceOf(MultiTenantPrincipal.class, principal);
        MultiTenantPrincipal mtPrincipal = (MultiTenantPrincipal) principal;
        assertEquals(certDn, mtPrincipal.user());
        assertEquals(LKC_ID, mtPrincipal.tenantMetadata().clusterId);
        assertEquals("lkc-abc_" + certDn, mtPrincipal.getName());
    }

    @Test
    void testSaslSslWithSniReturnsMultiTenantPrincipal() throws Exception {
        setupMockCpcClusterMetadata();

        String saslUser = "alice";
        // A generic SaslServer mock is enough here; the authorization id is what should become the
        // tenant user.
        SaslServer saslServer = mock(SaslServer.class);
        when(saslServer.getAuthorizationID()).thenReturn(saslUser);
        when(saslServer.isComplete()).thenReturn(true);

        SSLSession sslSession = createSslSessionWithoutCert();
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(SNI_HOSTNAME);
        // Only the server, SASL_SSL protocol, address, listener, SSL session and SNI host name
        // drive this test; the remaining arguments are given as -1, false and null.
        SaslAuthenticationContext context = new SaslAuthenticationContext(
            -1L,
            saslServer,
            SecurityProtocol.SASL_SSL,
            InetAddress.getLoopbackAddress(),
            LISTENER_NAME,
            Optional.of(sslSession),
            false,
            false,
            false,
            sniHostName,
            null
        );

        KafkaPrincipal principal = builder.build(context);

        assertInstanceOf(MultiTenantPrincipal.class, principal);
        MultiTenantPrincipal mtPrincipal = (MultiTenantPrincipal) principal;
        assertEquals(saslUser, mtPrincipal.user());
        assertEquals(LKC_ID, mtPrincipal.tenantMetadata().clusterId);
        assertEquals("lkc-abc_" + saslUser, mtPrincipal.getName());
    }

    // ==================== Group Propagation Tests ====================

    @Test
    void testSaslSslOAuthBearerPopulatesGroups() throws Exception {
        setupMockCpcClusterMetadata();
        OAuthBearerToken token = mock(OAuthBearerToken.class);
        // Mocking the OAuth server class lets getNegotiatedProperty hand back the token, which the
        // builder is expected to read groups from.
        OAuthBearerSaslServer saslServer = mock(OAuthBearerSaslServer.class);
        when(saslServer.getMechanismName()).thenReturn("OAUTHBEARER");
        when(saslServer.getAuthorizationID()).thenReturn("alice");
        when(saslServer.isComplete()).thenReturn(true);
        // The property key must match exactly; any other key returns null from the mock and no
        // token is found.
        when(saslServer.getNegotiatedProperty("OAUTHBEARER.token")).thenReturn(token);
        when(token.principalName()).thenReturn("alice");
        // Only the raw compact string of the helper's JWT is used: subject "alice" under "sub",
        // and groups "engineering" and "ops" under the "groups" claim.
        when(token.value()).thenReturn(createUnsecuredJws(
            "Confluent", "alice", "sub", "groups", "x", "engineering", "ops").value());
        SSLSession sslSession = createSslSessionWithoutCert();
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(SNI_HOSTNAME);
        SaslAuthenticationContext context = new SaslAuthenticationContext(
            -1L, saslServer, SecurityProtocol.SASL_SSL,
            InetAddress.getLoopbackAddress(), LISTENER_NAME,
            Optional.of(sslSession), false, false, false, sniHostName, null);
        KafkaPrincipal principal = builder.build(context);
        assertInstanceOf(MultiTenantPrincipal.class, principal);
        MultiTenantPrincipal mtp = (MultiTenantPrincipal) principal;
        assertEquals("alice", mtp.user());
        assertEquals(LKC_ID, mtp.tenantMetadata().clusterId);
        // Exactly two groups are expected, so duplicates or extra claims turning into groups would
        // fail this check.
        assertEquals(2, mtp.getGroups().size());
        assertTrue(mtp.getGroups().containsAll(Set.of("engineering", "ops")));
    }

    @Test
    void testSaslSslPlainYieldsEmptyGroups() throws Exception {
        setupMockCpcClusterMetadata();
        SaslServer saslServer = mock(SaslServer.class);
        // PLAIN supplies no bearer token, so the principal is still multi-tenant but its group set
        // must be empty rather than null.
        when(saslServer.getMechanismName()).thenReturn("PLAIN");
        when(saslServer.getAuthorizationID()).thenReturn("alice");
        when(saslServer.isComplete()).thenReturn(true);
        SSLSession sslSession = createSslSessionWithoutCert();
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(SNI_HOSTNAME);
        SaslAuthenticationContext context = new SaslAuthenticationContext(
            -1L, saslServer, SecurityProtocol.SASL_SSL,
            InetAddress.getLoopbackAddress(), LISTENER_NAME,
            Optional.of(sslSession), false, false, false, sniHostName, null);
        KafkaPrincipal principal = builder.build(context);
        MultiTenantPrincipal mtp = (MultiTenantPrincipal) principal;
        assertTrue(mtp.getGroups().isEmpty());
    }

    // ==================== Error Cases ====================

    @Test
    void testSslWithoutSniThrowsAuthenticationException() throws Exception {
        // SSL context without SNI hostname on a multi-tenant listener should throw an exception
        SSLSession sslSession = createSslSessionWithoutCert();
        // The three-argument constructor carries no SNI host name, so a tenant listener cannot
        // tell which logical cluster is meant and build is expected to throw.
        SslAuthenticationContext context = new SslAuthenticationContext(
            sslSession,
            InetAddress.getLoopbackAddress(),
            LISTENER_NAME
        );

        AuthenticationException e = assertThrows(AuthenticationException.class,
            () -> builder.build(context));
        assertTrue(e.getMessage().contains("Unable to authenticate"));
    }

    @Test
    void testSniWithoutLkcIdThrowsAuthenticationException() throws Exception {
        // Create a PathAwareSniHostName that returns null for logicalClusterId
        PathAwareSniHostName sniHostName = mock(PathAwareSniHostName.class);
        // An SNI object whose logical cluster id is null must be rejected the same way as a
        // missing SNI.
        when(sniHostName.logicalClusterId()).thenReturn(null);

        SSLSession sslSession = createSslSessionWithoutCert();
        SslAuthenticationContext context = new SslAuthenticationContext(
            sslSession,
            InetAddress.getLoopbackAddress(),
            LISTENER_NAME,
            sniHostName
        );

        AuthenticationException e = assertThrows(AuthenticationException.class,
            () -> builder.build(context));
        assertTrue(e.getMessage().contains("Unable to authenticate"));
    }

    // ==================== Non-multi-tenant Cases ====================

    @Test
    void testPlaintextReturnsDefaultPrincipal() {
        // Plaintext on a non-tenant listener is expected to skip all tenant logic.
        PlaintextAuthenticationContext context = new PlaintextAuthenticationContext(
            InetAddress.getLoopbackAddress(),
            "INTERNAL"
        );

        KafkaPrincipal principal = builder.build(context);

        // Should return default KafkaPrincipal.ANONYMOUS since this is not a cloud context
        assertEquals(KafkaPrincipal.class, principal.getClass());
        assertEquals(KafkaPrincipal.ANONYMOUS, principal);
    }

    @Test
    void testSslWithSniOnNonTenantListenerReturnsDefaultPrincipal() throws Exception {
        // SNI on a non-tenant listener should return default/anonymous principal
        SSLSession sslSession = createSslSessionWithoutCert();
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(SNI_HOSTNAME);
        // A valid SNI host name is present, so only the listener name keeps this context off the
        // tenant path.
        SslAuthenticationContext context = new SslAuthenticationContext(
            sslSession,
            InetAddress.getLoopbackAddress(),
            "INTERNAL", // Non-tenant listener (multi-tenancy is enabled but listener is not in tenant list)
            sniHostName
        );

        KafkaPrincipal principal = builder.build(context);

        // Should return default KafkaPrincipal
        assertEquals(KafkaPrincipal.class, principal.getClass());
        assertEquals(KafkaPrincipal.ANONYMOUS, principal);
    }

    @Test
    void testMultiTenancyNotEnabledReturnsDefaultPrincipal() throws Exception {
        // Create a builder WITHOUT multi-tenancy enabled (no confluent.multitenant.listener.names)
        CpcPrincipalBuilder noMtBuilder = new CpcPrincipalBuilder();
        // Without the listener-names key no listener is multi-tenant, so even LISTENER_NAME with
        // SNI yields the anonymous principal.
        noMtBuilder.configure(Map.of("broker.session.uuid", "test-uuid"));

        SSLSession sslSession = createSslSessionWithoutCert();
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(SNI_HOSTNAME);
        SslAuthenticationContext context = new SslAuthenticationContext(
            sslSession,
            InetAddress.getLoopbackAddress(),
            LISTENER_NAME,
            sniHostName
        );

        KafkaPrincipal principal = noMtBuilder.build(context);

        // Should return default KafkaPrincipal since multi-tenancy is not enabled
        assertEquals(KafkaPrincipal.class, principal.getClass());
        assertEquals(KafkaPrincipal.ANONYMOUS, principal);
    }

    // ==================== CPC Cluster Metadata Tests ====================

    @Test
    void testWithCpcClusterMetadataEnrichesOrgAndEnv() throws Exception {
        // Set up CPC cluster metadata
        BasePhysicalClusterMetadata<?> mockMetadata = mock(BasePhysicalClusterMetadata.class);
        LogicalClusterMetadata lcMetadata = mock(LogicalClusterMetadata.class);
        when(lcMetadata.organizationId()).thenReturn(ORG_ID);
        when(lcMetadata.environmentId()).thenReturn(ENV_ID);
        // The same wiring as setupMockCpcClusterMetadata, written inline so the org and env
        // assertions sit next to their source.
        when(mockMetadata.metadata(LKC_ID)).thenReturn(lcMetadata);

        builder.setCpcClusterMetadata(mockMetadata);

        SSLSession sslSession = createSslSessionWithoutCert();
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(SNI_HOSTNAME);
        SslAuthenticationContext context = new SslAuthenticationContext(
            sslSession,
            InetAddress.getLoopbackAddress(),
            LISTENER_NAME,
            sniHostName
        );

        KafkaPrincipal principal = builder.build(context);

        assertInstanceOf(MultiTenantPrincipal.class, principal);
        MultiTenantPrincipal mtPrincipal = (MultiTenantPrincipal) principal;
        assertEquals(LKC_ID, mtPrincipal.tenantMetadata().clusterId);
        // These fields are filled only from the injected metadata, so a null here means the
        // enrichment step was skipped.
        assertEquals(ORG_ID, mtPrincipal.tenantMetadata().organizationId);
        assertEquals(ENV_ID, mtPrincipal.tenantMetadata().environmentId);
    }

    @Test
    void testWithoutCpcClusterMetadataThrowsAuthenticationException() throws Exception {
        // When CPC cluster metadata is not initialized, authentication should fail
        SSLSession sslSession = createSslSessionWithoutCert();
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(SNI_HOSTNAME);
        SslAuthenticationContext context = new SslAuthenticationContext(
            sslSession,
            InetAddress.getLoopbackAddress(),
            LISTENER_NAME,
            sniHostName
        );

        // No cpcClusterMetadata set
        AuthenticationException e = assertThrows(AuthenticationException.class,
            () -> builder.build(context));
        // No metadata was injected in this test, so this branch is the one build must take.
        assertTrue(e.getMessage().contains("CPC cluster metadata not initialized"));
    }

    @Test
    void testCpcClusterMetadataWithUnknownLkcThrowsAuthenticationException() throws Exception {
        // Set up CPC cluster metadata but return null for unknown lkc-id
        BasePhysicalClusterMetadata<?> mockMetadata = mock(BasePhysicalClusterMetadata.class);
        // Stubbing null explicitly models a known metadata source that has no entry for this
        // cluster id.
        when(mockMetadata.metadata(LKC_ID)).thenReturn(null);

        builder.setCpcClusterMetadata(mockMetadata);

        SSLSession sslSession = createSslSessionWithoutCert();
        PathAwareSniHostName sniHostName = new PathAwareSniHostName(SNI_HOSTNAME);
        SslAuthenticationContext context = new SslAuthenticationContext(
            sslSession,
            InetAddress.getLoopbackAddress(),
            LISTENER_NAME,
            sniHostName
        );

        // No metadata found for lkc-abc — fail authentication
        AuthenticationException e = assertThrows(AuthenticationException.class,
            () -> builder.build(context));
        assertTrue(e.getMessage().contains("No metadata found for logical cluster"));
    }

    // ==================== Serialization Tests ====================

    @Test
    void testCpcPrincipalBuilderSerde_MultiTenant() {
        // No org or env is set, so the round trip must also carry their absent values through.
        TenantMetadata tenantMetadata = new TenantMetadata.Builder(LKC_ID, null).build();
        MultiTenantPrincipal p = new MultiTenantPrincipal("alice", tenantMetadata);
        assertEquals("TenantUser", p.getPrincipalType());

        // Serialize and deserialize are expected to be exact inverses for tenant principals,
        // including the TenantMetadata fields checked below.
        KafkaPrincipal copy = builder.deserialize(builder.serialize(p));
        assertEquals(p, copy);

        // Verify org/env are also roundtripped
        MultiTenantPrincipal mtp = (MultiTenantPrincipal) copy;
        assertEquals(p.tenantMetadata().clusterId, mtp.tenantMetadata().clusterId);
        assertEquals(p.tenantMetadata().organizationId, mtp.tenantMetadata().organizationId);
        assertEquals(p.tenantMetadata().environmentId, mtp.tenantMetadata().environmentId);
    }

    @Test
    void testCpcPrincipalBuilderSerde_MultiTenantWithOrgAndEnv() {
        TenantMetadata tenantMetadata = new TenantMetadata.Builder(LKC_ID, null)
            .organizationId(ORG_ID)
            .environmentId(ENV_ID)
            .build();
        MultiTenantPrincipal p = new MultiTenantPrincipal("bob", tenantMetadata);

        KafkaPrincipal copy = builder.deserialize(builder.serialize(p));
        assertEquals(p, copy);

        MultiTenantPrincipal mtp = (MultiTenantPrincipal) copy;
        assertEquals(p.tenantMetadata().clusterId, mtp.tenantMetadata().clusterId);
        assertEquals(p.tenantMetadata().organizationId, mtp.tenantMetadata().organizationId);
        assertEquals(p.tenantMetadata().environmentId, mtp.tenantMetadata().environmentId);
    }

    @Test
    void testCpcPrincipalBuilderSerde_NonMultiTenant() {
        // Principals of the ordinary "User" type must also survive the round trip.
        KafkaPrincipal p = new KafkaPrincipal("User", "admin");
        KafkaPrincipal copy = builder.deserialize(builder.serialize(p));
        assertEquals(p, copy);
    }

    @Test
    void testCpcPrincipalBuilderSerde_RejectsBadType() {
        // Both calls sit inside the lambda, so the test passes whichever step rejects
        // "UnknownType", as long as it is a SerializationException with the expected message
        // prefix.
        SerializationException e = assertThrows(SerializationException.class,
            () -> builder.deserialize(builder.serialize(new KafkaPrincipal("UnknownType", "test"))));

        assertTrue(e.getMessage().startsWith("Invalid principal type "));
    }

    @Test
    void testCpcSerdePreservesGroups() {
        TenantMetadata tm = new TenantMetadata.Builder(LKC_ID, null)
            .organizationId(ORG_ID)
            .environmentId(ENV_ID)
            .build();
        // The three-argument constructor attaches groups; the test checks they are kept through
        // serialization.
        MultiTenantPrincipal p = new MultiTenantPrincipal("alice", tm,
            Set.of("engineering", "ops"));
        KafkaPrincipal copy = builder.deserialize(builder.serialize(p));
        assertInstanceOf(MultiTenantPrincipal.class, copy);
        MultiTenantPrincipal mtp = (MultiTenantPrincipal) copy;
        assertEquals("alice", mtp.user());
        assertEquals(2, mtp.getGroups().size());
        assertTrue(mtp.getGroups().containsAll(Set.of("engineering", "ops")));
    }

    @Test
    void testCpcSerdeEmptyGroupsUnchanged() {
        TenantMetadata tm = new TenantMetadata.Builder(LKC_ID, null)
            .organizationId(ORG_ID)
            .environmentId(ENV_ID)
            .build();
        // The two-argument constructor gives an empty group set, which must stay empty after the
        // round trip.
        MultiTenantPrincipal p = new MultiTenantPrincipal("alice", tm);
        KafkaPrincipal copy = builder.deserialize(builder.serialize(p));
        assertInstanceOf(MultiTenantPrincipal.class, copy);
        assertTrue(((MultiTenantPrincipal) copy).getGroups().isEmpty());
    }

    @Test
    void testDeserializesConfluentPrincipalWithGroupsFromOAuthBuilder() {
        // The bytes come from a different builder, so this checks that CpcPrincipalBuilder can
        // read what OAuthKafkaPrincipalBuilder writes and keeps the subclass and its groups.
        ConfluentPrincipal p = new ConfluentPrincipal("User", "alice", "alice",
            Optional.empty(), false, Set.of("engineering", "ops"));
        OAuthKafkaPrincipalBuilder oauthBuilder = new OAuthKafkaPrincipalBuilder();
        byte[] bytes = oauthBuilder.serialize(p);
        KafkaPrincipal copy = builder.deserialize(bytes);
        assertInstanceOf(ConfluentPrincipal.class, copy);
        assertEquals("User", copy.getPrincipalType());
        assertEquals("alice", copy.getName());
        assertEquals(2, ((ConfluentPrincipal) copy).getGroups().size());
        assertTrue(((ConfluentPrincipal) copy).getGroups().containsAll(Set.of("engineering", "ops")));
    }

    @Test
    void testPlainUserWithoutGroupsStillPlainKafkaPrincipal() {
        KafkaPrincipal p = new KafkaPrincipal("User", "svc");
        KafkaPrincipal copy = builder.deserialize(builder.serialize(p));
        // A principal without groups must come back as a plain KafkaPrincipal, not one upgraded to
        // a richer subclass.
        assertEquals(KafkaPrincipal.class, copy.getClass());
        assertEquals("svc", copy.getName());
    }

    // ==================== Helper Methods ====================

    @SuppressWarnings("unchecked")
    private void setupMockCpcClusterMetadata() {
        // The stub matches only LKC_ID; any other cluster id gets Mockito's default null, which
        // build treats as an unknown cluster.
        BasePhysicalClusterMetadata<?> mockMetadata = mock(BasePhysicalClusterMetadata.class);
        LogicalClusterMetadata lcMetadata = mock(LogicalClusterMetadata.class);
        when(lcMetadata.organizationId()).thenReturn(ORG_ID);
        when(lcMetadata.environmentId()).thenReturn(ENV_ID);
        when(mockMetadata.metadata(LKC_ID)).thenReturn(lcMetadata);

        builder.setCpcClusterMetadata(mockMetadata);
    }

    /**
     * Throwing SSLPeerUnverifiedException is how an SSLSession reports that the peer sent no
     * certificate, so the builder falls back to the anonymous user.
     */
    private SSLSession createSslSessionWithoutCert() throws SSLPeerUnverifiedException {
        SSLSession session = mock(SSLSession.class);
        when(session.getPeerPrincipal()).thenThrow(new SSLPeerUnverifiedException("no cert"));
        return session;
    }

    /**
     * Only getName is stubbed on the peer principal, so the distinguished name string is all the
     * builder can read from it.
     */
    private SSLSession createSslSessionWithCert(String dn) throws Exception {
        SSLSession session = mock(SSLSession.class);
        Principal peerPrincipal = mock(Principal.class);
        when(peerPrincipal.getName()).thenReturn(dn);
        when(session.getPeerPrincipal()).thenReturn(peerPrincipal);
        return session;
    }

    /**
     * Creates an OAuthBearerUnsecuredJws with the specified groups and subject claim name.
     */
    private org.apache.kafka.common.security.oauthbearer.internals.unsecured.OAuthBearerUnsecuredJws
            createUnsecuredJws(String issuer, String subject, String principalClaimName,
                               String groupsClaimName, String customSubClaim, String... groups) {
        // JWS compact form uses URL-safe Base64 without padding, so '=' never appears in the
        // segments.
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        // The expiry is in epoch seconds, 50000 seconds (about 13.9 hours) ahead, so the token is
        // still valid when it is parsed.
        long exp = System.currentTimeMillis() / 1000 + 50000;

        // An "alg" of "none" marks an unsecured JWS, which is why the signature segment can be
        // empty.
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        // The groups are quoted and comma-joined into a JSON array, e.g. ["engineering","ops"];
        // customSubClaim is a fixed key whose value comes from the parameter.
        String payload = String.format(
            "{\"iss\":\"%s\",\"sub\":\"%s\",\"customSubClaim\":\"%s\",\"%s\":[%s],\"exp\":%d}",
            issuer,
            subject,
            customSubClaim,
            groupsClaimName,
            Arrays.stream(groups).map(g -> "\"" + g + "\"").collect(Collectors.joining(",")),
            exp
        );

        // Encoding an empty byte array yields an empty string, so the token ends in a trailing dot
        // with no signature.
        String token = String.format("%s.%s.%s",
            enc.encodeToString(header.getBytes(StandardCharsets.UTF_8)),
            enc.encodeToString(payload.getBytes(StandardCharsets.UTF_8)),
            enc.encodeToString("".getBytes(StandardCharsets.UTF_8)));

        // principalClaimName picks the claim read as the principal ("sub" gives "alice"); "scope"
        // names a scope claim the payload leaves out.
        return new org.apache.kafka.common.security.oauthbearer.internals.unsecured.OAuthBearerUnsecuredJws(
            token, principalClaimName, "scope");
    }
}
