package io.confluent.kafka.schemaregistry.validator.licensing;

import io.confluent.kafka.schemaregistry.validator.licensing.entities.LocalV1License;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenseDeserializer {
  private static final Logger log = LoggerFactory.getLogger(LicenseDeserializer.class);

  private LicenseDeserializer() {}

  /**
   * Reads the v1 licenses among a Schema Registry's deployment attributes. An attribute that is
   * not a v1 license, or that fails to parse or to match its key, is skipped.
   *
   * @param attributes the deployment attribute strings
   * @return a mutable list of the licenses found, empty if there are none
   */
  public static List<LocalV1License> deserializeDeploymentAttributes(Set<String> attributes) {
    List<LocalV1License> licenses = new ArrayList<>();
    for (String attribute : attributes) {
      try {
        licenses.add(LocalV1License.fromAttributeString(attribute));
      } catch (RuntimeException e) {
        log.info("Skipping deployment attribute {}: {}", attribute, e.getMessage());
      }
    }
    return licenses;
  }
}
