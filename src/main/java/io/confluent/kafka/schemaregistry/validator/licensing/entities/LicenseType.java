package io.confluent.kafka.schemaregistry.validator.licensing.entities;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

/**
 * Represents the type of license for a Schema Registry.
 * This information is used to determine the privilege level of the registry.
 */
public enum LicenseType {
  /**
   * Confluent Cloud license.
   * Represents licenses for Confluent Cloud-managed Schema Registry instances.
   */
  CONFLUENT_CLOUD,

  /**
   * Enterprise license.
   * Represents Enterprise Edition Schema Registry licenses.
   */
  ENTERPRISE,

  /**
   * Client-Side Field Level Encryption (CSFLE) license.
   * Represents Enterprise Edition Schema Registry licenses with additional CSFLE support.
   */
  CSFLE,

  /**
   * Trial license.
   * Represents temporary/trial Schema Registry licenses.
   */
  TRIAL,

  /**
   * Free tier license.
   * Represents Schema Registry licenses for the free tier.
   */
  FREE_TIER,

  /**
   * Open Source Schema Registry.
   * Represents licenses from open source Schema Registry installations.
   */
  OPEN_SOURCE,

  /**
   * Unknown or unspecified license type.
   * Used as a safe default when the license type cannot be determined.
   */
  @JsonEnumDefaultValue
  UNKNOWN
}
