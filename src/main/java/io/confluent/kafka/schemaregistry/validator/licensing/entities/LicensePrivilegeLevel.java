package io.confluent.kafka.schemaregistry.validator.licensing.entities;

/**
 * Represents the privilege level of a Schema Registry based on its license configuration.
 * The privilege level is inferred from the deployment scope and license type.
 * Enum order matters and reflects the privilege hierarchy.
 */
public enum LicensePrivilegeLevel {
  /**
   * Confluent Cloud Schema Registry.
   * Inferred from: type=CONFLUENT_CLOUD OR deploymentScope=CONFLUENT_CLOUD
   */
  CONFLUENT_CLOUD,               // 1. highest priv: most permissive

  /**
   * Enterprise Schema Registry (EE SR, Gold SR, etc.).
   * Inferred from: (type=ENTERPRISE OR type=CSFLE) AND deploymentScope!=CP_FOR_CC AND deploymentScope!=UNKNOWN;
   */
  ENTERPRISE,                    // 2.

  /**
   * CP for CC Schema Registry.
   * Inferred from: deploymentScope=CP_FOR_CC
   */
  CP_FOR_CC,                     // 3.

  /**
   * Community Schema Registry.
   * Inferred from: deploymentScope=CP OR (type=open source)
   */
  COMMUNITY,                     // 4.

  /**
   * Unknown privilege level (e.g., when SR endpoint returns 404 or other failures).
   * Inferred from: deploymentScope=UNKNOWN OR type=UNKNOWN
   */
  UNKNOWN                        // 5. lowest priv: most strict
}
