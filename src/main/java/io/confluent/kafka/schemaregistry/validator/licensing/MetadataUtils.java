/*
 * Reads a Schema Registry's deployment attributes and turns them into license objects without
 * letting any exception escape. An empty parse result becomes one OPEN_SOURCE license with CP
 * scope. Any failure becomes one license with UNKNOWN type and scope, so callers get a list with
 * at least one entry.
 */
package io.confluent.kafka.schemaregistry.validator.licensing;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.DeploymentScope;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.LicenseType;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.LocalV1License;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MetadataUtils {
  private static final Logger log = LoggerFactory.getLogger(MetadataUtils.class);

  /**
   * Queries the Schema Registry and returns a list of licenses the Schema Registry has.
   *
   * @param client SchemaRegistryClient for the Schema Registry
   * @return List of licenses found in the Schema Registry
   */
  public static List<LocalV1License> getLicenses(SchemaRegistryClient client) {
    try {
      SchemaRegistryDeployment deployment = client.getSchemaRegistryDeployment();
      // Copying into a HashSet drops duplicate attribute strings before parsing.
      List<LocalV1License> desLicenses = LicenseDeserializer.deserializeDeploymentAttributes(
          new HashSet<>(deployment.getAttributes()));

      // A registry with no license attributes is treated as open source rather than unknown.
      if (desLicenses.isEmpty()) {
        LocalV1License openSourceLicense = new LocalV1License(
            LicenseType.OPEN_SOURCE, DeploymentScope.CP);
        desLicenses.add(openSourceLicense);
      }

      return desLicenses;
    } catch (Exception e) {
      // A 404 means the registry has no deployment endpoint, an expected case logged at info
      // without a stack trace. Other failures are logged at warn with it.
      if (e instanceof RestClientException && ((RestClientException) e).getStatus() == 404) {
        log.info("Deployment endpoint not found in destination SR, treating as unknown");
      } else {
        log.warn("Failed to query endpoints, treating as unknown", e);
      }
      ArrayList<LocalV1License> list = new ArrayList<>();
      list.add(new LocalV1License(
          LicenseType.UNKNOWN,
          DeploymentScope.UNKNOWN)
      );
      return list;
    }
  }
}
