// Stand-in for the schema registry client library, which no package registry here serves: only the
// member that this library calls. The library's caller hands in the implementation.
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;

/**
 * A client of one schema registry.
 */
public interface SchemaRegistryClient {

  /**
   * Reads the registry's deployment metadata.
   *
   * @return the deployment, with its attribute strings
   * @throws IOException if the registry cannot be reached
   * @throws RestClientException if the registry answers with an error status
   */
  SchemaRegistryDeployment getSchemaRegistryDeployment() throws IOException, RestClientException;
}
