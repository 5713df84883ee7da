/*
 * Checks that MetadataUtils.getLicenses reads v1 licenses from a registry's deployment attributes,
 * skips attributes that are not valid licenses, and falls back to a single default license when
 * none are found or the lookup fails. Results are compared with List.equals, so they rest on
 * LocalV1License equality.
 */
package io.confluent.kafka.schemaregistry.validator.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.DeploymentScope;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.LicenseType;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.LocalV1License;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetadataUtilsTest {

  private static final LocalV1License ENTERPRISE_CP =
      new LocalV1License(LicenseType.ENTERPRISE, DeploymentScope.CP);

  private static final List<LocalV1License> UNKNOWN_ONLY =
      List.of(new LocalV1License(LicenseType.UNKNOWN, DeploymentScope.UNKNOWN));

  private static SchemaRegistryClient registryWith(String... attributes) {
    return () -> new SchemaRegistryDeployment(List.of(attributes));
  }

  @Test
  void readsLicensesAndSkipsOtherAttributes() {
    // Swaps the scope inside the JSON but keeps the key derived from CP, so the key no longer
    // matches its content.
    String mismatchedKey = ENTERPRISE_CP.toAttributeString()
        .replace("\"CP\"", "\"CP_FOR_CC\"");

    // A valid license, a non-license attribute, a mismatched key and broken JSON: only the first
    // survives.
    List<LocalV1License> licenses = MetadataUtils.getLicenses(registryWith(
        ENTERPRISE_CP.toAttributeString(), "region:us-east-1", mismatchedKey,
        "license_v1_abc:{not json"));

    assertEquals(List.of(ENTERPRISE_CP), licenses);
  }

  @Test
  void noLicenseAttributesGiveOpenSourceCp() {
    // With no license attributes the result is one OPEN_SOURCE license for CP, not an empty list.
    assertEquals(List.of(new LocalV1License(LicenseType.OPEN_SOURCE, DeploymentScope.CP)),
        MetadataUtils.getLicenses(registryWith("region:us-east-1")));
  }

  @Test
  void lookupFailuresGiveOneUnknownLicense() {
    SchemaRegistryClient notFound = () -> {
      throw new RestClientException("Not found", 404);
    };
    SchemaRegistryClient unreachable = () -> {
      throw new IOException("refused");
    };

    // A 404 answer, an unreachable registry and a null attribute list each give one UNKNOWN
    // license rather than an exception.
    assertEquals(UNKNOWN_ONLY, MetadataUtils.getLicenses(notFound));
    assertEquals(UNKNOWN_ONLY, MetadataUtils.getLicenses(unreachable));
    assertEquals(UNKNOWN_ONLY,
        MetadataUtils.getLicenses(() -> new SchemaRegistryDeployment(null)));
  }
}
