/*
 * Unit tests pin down how CpcSniLkcVerifier decides whether a connection's SNI host name names a
 * known logical cluster. Each test builds a verifier through
 * createVerifierWithMultitenantListeners, may inject a Mockito BasePhysicalClusterMetadata through
 * setClusterMetadata, and then calls verify with a PathAwareSniHostName and a listener name. The
 * cases expect verify to take the lkc-prefixed label at the start of the host name (lkc-abc from
 * lkc-abc-kafka.b0.abc.com), check its format with isValidLogicalClusterId and look it up in the
 * metadata. Any failure must raise an AuthenticationException, and listeners outside the
 * configured set must not be checked at all.
 */
package io.confluent.kafka.cpc.multitenant;

import io.confluent.kafka.multitenant.BasePhysicalClusterMetadata;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;
import org.apache.kafka.server.multitenant.LogicalClusterMetadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class CpcSniLkcVerifierTest {

    @Test
    void testVerifyKnownLkcDoesNotThrow() {
        CpcSniLkcVerifier verifier = createVerifierWithMultitenantListeners("EXTERNAL");

        BasePhysicalClusterMetadata<?> mockMetadata = mock(BasePhysicalClusterMetadata.class);
        LogicalClusterMetadata lcMetadata = mock(LogicalClusterMetadata.class);
        // Only lkc-abc is stubbed, and an unstubbed Mockito mock returns null for any other id, so
        // passing shows verify looked up exactly the text before -kafka in the host name.
        when(mockMetadata.metadata("lkc-abc")).thenReturn(lcMetadata);
        verifier.setClusterMetadata(mockMetadata);

        assertDoesNotThrow(() -> verifier.verify(
            new PathAwareSniHostName("lkc-abc-kafka.b0.abc.com"), "EXTERNAL"));
    }

    @Test
    void testVerifyUnknownLkcThrowsAuthenticationException() {
        CpcSniLkcVerifier verifier = createVerifierWithMultitenantListeners("EXTERNAL");

        BasePhysicalClusterMetadata<?> mockMetadata = mock(BasePhysicalClusterMetadata.class);
        // The explicit null is the same as Mockito's default; it records that an unknown id yields
        // no metadata, which verify must turn into an AuthenticationException.
        when(mockMetadata.metadata("lkc-unknown")).thenReturn(null);
        verifier.setClusterMetadata(mockMetadata);

        AuthenticationException e =
            assertThrows(AuthenticationException.class,
                () -> verifier.verify(
                    new PathAwareSniHostName("lkc-unknown-kafka.b0.abc.com"), "EXTERNAL"));
        // Only the generic start of the message is checked, so the wording after it can change
        // without breaking the test.
        assertTrue(e.getMessage().contains("Unable to authenticate"));
    }

    @Test
    void testVerifyWithNullMetadataThrowsException() {
        // setClusterMetadata is never called, so verify must treat the absent metadata as a failed
        // lookup and throw on a multitenant listener.
        CpcSniLkcVerifier verifier = createVerifierWithMultitenantListeners("EXTERNAL");
        // clusterMetadata remains null

        assertThrows(AuthenticationException.class,
            () -> verifier.verify(
                new PathAwareSniHostName("lkc-abc-kafka.b0.abc.com"), "EXTERNAL"));
    }

    @Test
    void testVerifySkipsNonMultitenantListener() {
        // Configure EXTERNAL and SASL_EXTERNAL as multitenant, but call on INTERNAL
        CpcSniLkcVerifier verifier = createVerifierWithMultitenantListeners("EXTERNAL,SASL_EXTERNAL");

        // This setup matches testVerifyRunsOnMultitenantListener exactly, so the two tests differ
        // only in the listener name passed to verify, which isolates the listener check.
        BasePhysicalClusterMetadata<?> mockMetadata = mock(BasePhysicalClusterMetadata.class);
        when(mockMetadata.metadata("lkc-unknown")).thenReturn(null);
        verifier.setClusterMetadata(mockMetadata);

        // Should not throw because INTERNAL is not in multitenantListenerNames
        assertDoesNotThrow(() -> verifier.verify(
            new PathAwareSniHostName("lkc-unknown-kafka.b0.abc.com"), "INTERNAL"));
    }

    @Test
    void testVerifyRunsOnMultitenantListener() {
        // Configure EXTERNAL and SASL_EXTERNAL as multitenant
        CpcSniLkcVerifier verifier = createVerifierWithMultitenantListeners("EXTERNAL,SASL_EXTERNAL");

        BasePhysicalClusterMetadata<?> mockMetadata = mock(BasePhysicalClusterMetadata.class);
        when(mockMetadata.metadata("lkc-unknown")).thenReturn(null);
        verifier.setClusterMetadata(mockMetadata);

        // Should throw because EXTERNAL is in multitenantListenerNames
        assertThrows(AuthenticationException.class,
            () -> verifier.verify(
                new PathAwareSniHostName("lkc-unknown-kafka.b0.abc.com"), "EXTERNAL"));
    }

    @Test
    void testVerifyWithNullListenerNameRunsVerification() {
        CpcSniLkcVerifier verifier = createVerifierWithMultitenantListeners("EXTERNAL");

        // Contrast with testVerifySkipsNonMultitenantListener: a listener name outside the set
        // skips the check, but a null name does not.
        BasePhysicalClusterMetadata<?> mockMetadata = mock(BasePhysicalClusterMetadata.class);
        when(mockMetadata.metadata("lkc-unknown")).thenReturn(null);
        verifier.setClusterMetadata(mockMetadata);

        // Verification still runs when no listener name is given
        assertThrows(AuthenticationException.class,
            () -> verifier.verify(
                new PathAwareSniHostName("lkc-unknown-kafka.b0.abc.com"), null));
    }

    @Test
    void testVerifyWithNoLkcInHostnameThrowsException() {
        CpcSniLkcVerifier verifier = createVerifierWithMultitenantListeners("EXTERNAL");

        BasePhysicalClusterMetadata<?> mockMetadata = mock(BasePhysicalClusterMetadata.class);
        // The mock is left unstubbed, so any lookup would also return null; the test only proves
        // that a host name with no lkc- label ends in an AuthenticationException.
        verifier.setClusterMetadata(mockMetadata);

        // Hostname without lkc- prefix is rejected.
        assertThrows(AuthenticationException.class,
            () -> verifier.verify(
                new PathAwareSniHostName("broker1.b0.abc.com"), "EXTERNAL"));
    }

    /**
     * A verifier from the no-arg constructor has no listener names and no cluster metadata, yet
     * verify passes, so an unconfigured verifier enforces nothing.
     */
    @Test
    void testVerifySkipsWhenMultitenantListenerNamesEmpty() {
        // No multitenant listener names configured
        CpcSniLkcVerifier verifier = new CpcSniLkcVerifier();

        // Should not throw — verification is fully skipped
        assertDoesNotThrow(() -> verifier.verify(
            new PathAwareSniHostName("lkc-unknown-kafka.b0.abc.com"), "EXTERNAL"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"lkc-abc", "lkc-abc123", "lkc-2v531", "lkc-a", "lkc-12345"})
    void testIsValidLogicalClusterIdAcceptsWellFormed(String lkc) {
        // The accepted ids run from a single character after lkc- up to several, using lower-case
        // letters and digits.
        assertTrue(CpcSniLkcVerifier.isValidLogicalClusterId(lkc));
    }

    @ParameterizedTest
    @ValueSource(strings = {
        "lkc-abc_orders",                   // underscore
        "lkc-ABC",                          // uppercase
        "lkc-abc;drop",                     // semicolon
        "lkc-ab%2ec",                       // percent-encoding
        "lkc-аbc",                          // Cyrillic 'а' homoglyph
        "lkc-aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", // too long
        "lkc-",                             // empty suffix
        "abc",                              // missing prefix
    })
    void testIsValidLogicalClusterIdRejectsMalformed(String lkc) {
        // Each value is built to break one rule, as marked: allowed characters, lower case, ASCII
        // only, maximum length, a non-empty suffix, or the lkc- prefix.
        assertFalse(CpcSniLkcVerifier.isValidLogicalClusterId(lkc));
    }

    @ParameterizedTest
    @ValueSource(strings = {
        "lkc-abc_orders-kafka.b0.abc.com",
        "lkc-ABC-kafka.b0.abc.com",
        "lkc-abc;drop-kafka.b0.abc.com",
    })
    void testVerifyRejectsMalformedLkcEvenWhenMetadataPresent(String sniHostName) {
        CpcSniLkcVerifier verifier = createVerifierWithMultitenantListeners("EXTERNAL");

        BasePhysicalClusterMetadata<?> mockMetadata = mock(BasePhysicalClusterMetadata.class);
        // Metadata is "found" so only the format validation should reject it.
        when(mockMetadata.metadata(any())).thenReturn(mock(LogicalClusterMetadata.class));
        verifier.setClusterMetadata(mockMetadata);

        AuthenticationException e =
            assertThrows(AuthenticationException.class,
                () -> verifier.verify(new PathAwareSniHostName(sniHostName), "EXTERNAL"));
        assertTrue(e.getMessage().contains("Unable to authenticate"));
    }

    /**
     * Creates a CpcSniLkcVerifier with the given comma-separated multitenant listener names.
     */
    private CpcSniLkcVerifier createVerifierWithMultitenantListeners(String listenerNames) {
        CpcSniLkcVerifier verifier = new CpcSniLkcVerifier();
        // Input is split on commas, trimmed and upper-cased, so "EXTERNAL, sasl_external" becomes
        // {EXTERNAL, SASL_EXTERNAL} and repeated names collapse in the set; Locale.ROOT keeps the
        // casing independent of the JVM's default locale.
        Set<String> names = Arrays.stream(listenerNames.split(","))
            .map(String::trim)
            .map(s -> s.toUpperCase(Locale.ROOT))
            .collect(Collectors.toSet());
        verifier.setMultitenantListenerNames(names);
        return verifier;
    }
}
