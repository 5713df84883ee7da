// Stand-in for the schema registry client library, which no package registry here serves: only the
// members that this library calls.
package io.confluent.kafka.schemaregistry.client.rest.exceptions;

/**
 * An error status answered by a schema registry.
 */
public class RestClientException extends Exception {

  private final int status;

  /**
   * @param message what went wrong
   * @param status the HTTP status of the answer
   */
  public RestClientException(String message, int status) {
    super(message);
    this.status = status;
  }

  /**
   * @return the HTTP status of the answer
   */
  public int getStatus() {
    return status;
  }
}
