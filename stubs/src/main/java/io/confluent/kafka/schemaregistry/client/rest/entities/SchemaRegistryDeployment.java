// Stand-in for the schema registry client library, which no package registry here serves: only the
// members that this library calls.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import java.util.List;

/**
 * A schema registry's deployment metadata: the attribute strings it reports.
 */
public class SchemaRegistryDeployment {

  private final List<String> attributes;

  /**
   * @param attributes the deployment's attribute strings
   */
  public SchemaRegistryDeployment(List<String> attributes) {
    this.attributes = attributes;
  }

  /**
   * @return the deployment's attribute strings
   */
  public List<String> getAttributes() {
    return attributes;
  }
}
