/*
 * Checks LocalV1License's key derivation, its JSON form and parsing from a key:json attribute
 * string, where parsing rejects malformed input and reads enum names it does not know as UNKNOWN.
 */
package io.confluent.kafka.schemaregistry.validator.licensing.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LocalV1LicenseTest {

  private static final LocalV1License ENTERPRISE_CP =
      new LocalV1License(LicenseType.ENTERPRISE, DeploymentScope.CP);

  @Test
  void attributeStringAndJsonRoundTrip() {
    // SHA-256 of "ENTERPRISE:CP"
    assertEquals("license_v1_138aa8eb530db18f90a1f9d97764c3698d733f4f04b95d180a88fa3163475e0b",
        ENTERPRISE_CP.getKey());
    // JSON fields come out in this fixed order, licenseType then deploymentScope.
    assertEquals("{\"licenseType\":\"ENTERPRISE\",\"deploymentScope\":\"CP\"}",
        ENTERPRISE_CP.toJson());
    assertEquals(ENTERPRISE_CP,
        LocalV1License.fromAttributeString(ENTERPRISE_CP.toAttributeString()));
    assertEquals(ENTERPRISE_CP, LocalV1License.fromJson(ENTERPRISE_CP.toJson()));
  }

  @Test
  void malformedAttributeStringsAreRejected() {
    String json = ENTERPRISE_CP.toJson();
    // With every colon turned into an equals sign, nothing separates key from JSON.
    assertThrows(IllegalArgumentException.class,
        () -> LocalV1License.fromAttributeString(json.replace(":", "=")));
    // A v2 prefix is refused even though the JSON is valid.
    assertThrows(IllegalArgumentException.class,
        () -> LocalV1License.fromAttributeString("license_v2_abc:" + json));
    // A key carried inside the JSON does not stand in for the derived one.
    assertThrows(IllegalArgumentException.class, () -> LocalV1License.fromAttributeString(
        "license_v1_abc:" + json.replace("}", ",\"key\":\"license_v1_abc\"}")));
    // A missing deploymentScope fails; only RuntimeException is asserted, not a narrower type.
    assertThrows(RuntimeException.class,
        () -> LocalV1License.fromJson("{\"licenseType\":\"ENTERPRISE\"}"));
  }

  @Test
  void unknownEnumStringReadsAsUnknownWithoutKeyCheck() {
    // PLATINUM and ON_PREM are not known names, so both read as UNKNOWN and the made-up key abc is
    // accepted.
    LocalV1License license = LocalV1License.fromAttributeString(
        "license_v1_abc:{\"licenseType\":\"PLATINUM\",\"deploymentScope\":\"ON_PREM\"}");

    assertEquals(LicenseType.UNKNOWN, license.getLicenseType());
    assertEquals(DeploymentScope.UNKNOWN, license.getDeploymentScope());
  }
}
