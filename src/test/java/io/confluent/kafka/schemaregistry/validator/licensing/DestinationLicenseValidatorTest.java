/*
 * Checks how DestinationLicenseValidator turns a destination registry's licenses into a privilege
 * level and a verdict. Each case builds a client whose deployment reports the given licenses as
 * attribute strings, so the validator runs end to end from attribute parsing to ValidationResult.
 * Of these cases, a lone CP_FOR_CC license is the one refused; an empty registry and a failed
 * lookup both pass.
 */
package io.confluent.kafka.schemaregistry.validator.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.kafka.schemaregistry.validator.licensing.DestinationLicenseValidator.ValidationResult;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.DeploymentScope;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.LicensePrivilegeLevel;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.LicenseType;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.LocalV1License;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DestinationLicenseValidatorTest {

    /**
     * Each call answers with a new deployment listing the licenses' attribute strings; with no
     * arguments the list is empty.
     */
    private static SchemaRegistryClient registryWith(LocalV1License... licenses) {
        return () -> new SchemaRegistryDeployment(Arrays.stream(licenses)
            .map(LocalV1License::toAttributeString)
            .collect(Collectors.toList()));
    }

    @Test
    void highestPrivilegeAmongLicensesWins() {
        // CP_FOR_CC is listed first, so an ENTERPRISE result shows the higher level is chosen, not
        // the first found.
        ValidationResult result = DestinationLicenseValidator.validateDestination(registryWith(
            new LocalV1License(LicenseType.ENTERPRISE, DeploymentScope.CP_FOR_CC),
            new LocalV1License(LicenseType.ENTERPRISE, DeploymentScope.CP)));

        assertTrue(result.isValid());
        assertNull(result.getErrorMessage());
        assertEquals(LicensePrivilegeLevel.ENTERPRISE, result.getPrivilegeLevel());
    }

    @Test
    void cpForCcPrivilegeIsRefusedWithMessage() {
        ValidationResult result = DestinationLicenseValidator.validateDestination(registryWith(
            new LocalV1License(LicenseType.ENTERPRISE, DeploymentScope.CP_FOR_CC)));

        assertFalse(result.isValid());
        // The refused result still carries the level that was found.
        assertTrue(result.getErrorMessage().contains("is not permitted"));
        assertEquals(LicensePrivilegeLevel.CP_FOR_CC, result.getPrivilegeLevel());
    }

    /**
     * Rows read license type, deployment scope, expected level. The second row shows the
     * CONFLUENT_CLOUD type outranks the CP_FOR_CC scope, and the last two that UNKNOWN in either
     * half gives UNKNOWN.
     */
    @ParameterizedTest
    @CsvSource({
        "TRIAL, CONFLUENT_CLOUD, CONFLUENT_CLOUD",
        "CONFLUENT_CLOUD, CP_FOR_CC, CONFLUENT_CLOUD",
        "CSFLE, CP, ENTERPRISE",
        "ENTERPRISE, UNKNOWN, UNKNOWN",
        "UNKNOWN, CP, UNKNOWN",
    })
    void licenseMapsToPrivilegeLevel(LicenseType type, DeploymentScope scope,
                                     LicensePrivilegeLevel expected) {
        ValidationResult result = DestinationLicenseValidator.validateDestination(
            registryWith(new LocalV1License(type, scope)));

        assertTrue(result.isValid());
        assertEquals(expected, result.getPrivilegeLevel());
    }

    @Test
    void registryWithoutLicensesIsCommunity() {
        // An empty attribute list yields COMMUNITY, not UNKNOWN.
        assertEquals(LicensePrivilegeLevel.COMMUNITY,
            DestinationLicenseValidator.validateDestination(registryWith()).getPrivilegeLevel());
    }

    @Test
    void failedLookupPassesAsUnknown() {
        // The lookup throws, yet the validator must return a passing result at level UNKNOWN
        // instead of throwing.
        ValidationResult result = DestinationLicenseValidator.validateDestination(() -> {
            throw new IOException("connection refused");
        });

        assertTrue(result.isValid());
        assertEquals(LicensePrivilegeLevel.UNKNOWN, result.getPrivilegeLevel());
    }
}
