package io.confluent.kafka.schemaregistry.validator.licensing.entities;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

public enum DeploymentScope {
  CONFLUENT_CLOUD,               // 1. highest priv: most permissive
  CP,                            // NOT CC e.g. Community SR, EE SR, Gold SR
  CP_FOR_CC,                     // NOT CC: CP for CC SR
  /**
   * With READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, unrecognized scope strings read as UNKNOWN
   * instead of failing.
   */
  @JsonEnumDefaultValue UNKNOWN  // NOT CC (AKA unknown) - lowest priv: most strict
}
