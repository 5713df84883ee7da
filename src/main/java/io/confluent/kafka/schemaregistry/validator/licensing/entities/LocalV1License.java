package io.confluent.kafka.schemaregistry.validator.licensing.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * Represents a V1 license object for Schema Registry.
 *
 * Keys use the "license_v1_" prefix followed by a SHA-256 hash.
 *
 * Example value:
 * {
 *   "licenseType": "CONFLUENT_CLOUD",
 *   "deploymentScope": "CONFLUENT_CLOUD"
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalV1License {

  private static final String TYPE = "license";

  private static final String VERSION = "v1";

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
      .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);

  private final String key;

  private final LicenseType licenseType;

  private final DeploymentScope deploymentScope;

  @JsonCreator
  public LocalV1License(
      @JsonProperty("licenseType") LicenseType licenseType,
      @JsonProperty("deploymentScope") DeploymentScope deploymentScope
  ) {
    this.licenseType = licenseType;
    this.deploymentScope = deploymentScope;
    // The key is always derived, never read from JSON. generateKey rejects null fields, so JSON
    // missing either field fails to deserialize.
    this.key = generateKey(licenseType, deploymentScope);
  }

  /**
   * Generates a consistent key for a v1License based on its relevant components,
   * licenseType and deploymentScope.
   *
   * The key is generated using SHA-256 hash of the combined license type and deployment scope,
   * prefixed with "license_v1_". This ensures uniqueness and consistency across instances.
   */
  private static String generateKey(LicenseType licenseType, DeploymentScope deploymentScope) {
    if (licenseType == null || deploymentScope == null) {
      throw new IllegalArgumentException("License type and deployment scope cannot be null");
    }

    // Create a deterministic string representation of the license components
    String composite = licenseType.toString() + ":" + deploymentScope.toString();

    try {
      // The composite uses the enum names, e.g. "ENTERPRISE:CP". Renaming a constant changes its
      // key and breaks matching against stored attribute keys.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hashBytes = digest.digest(composite.getBytes(StandardCharsets.UTF_8));

      // Convert bytes to hexadecimal string
      StringBuilder hexString = new StringBuilder();
      for (byte b : hashBytes) {
        // Masking with 0xff drops sign extension, so byte -1 gives "ff" rather than "ffffffff".
        String hex = Integer.toHexString(0xff & b);
        // Pads to two hex digits per byte, e.g. 0x0a becomes "0a". The key is therefore always the
        // prefix plus 64 hex characters.
        if (hex.length() == 1) {
          hexString.append('0');
        }
        hexString.append(hex);
      }

      // fromAttributeString checks this same literal prefix, so the two must change together.
      return "license_v1_" + hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      // SHA-256 should always be available in Java
      throw new RuntimeException("SHA-256 algorithm not available", e);
    }
  }

  @JsonIgnore
  public String getKey() {
    return key;
  }

  @JsonProperty("licenseType")
  public LicenseType getLicenseType() {
    return licenseType;
  }

  @JsonProperty("deploymentScope")
  public DeploymentScope getDeploymentScope() {
    return deploymentScope;
  }

  /**
   * Serializes this license to a JSON string.
   *
   * @return JSON representation of this license
   */
  public String toJson() {
    try {
      return OBJECT_MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Failed to serialize LocalV1License to JSON", e);
    }
  }

  /**
   * Deserializes a JSON string to a LocalV1License object.
   *
   * @param json The JSON string to deserialize
   * @return LocalV1License object
   */
  public static LocalV1License fromJson(String json) {
    try {
      return OBJECT_MAPPER.readValue(json, LocalV1License.class);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Failed to deserialize LocalV1License from JSON", e);
    }
  }

  /**
   * Converts this license to its attribute string format.
   * Format: "<type>_<version>_<hash>:<json-value>"
   * Example: "license_v1_abc123...:{"licenseType":"ENTERPRISE",
   * "deploymentScope":"CP"}"
   *
   * @return String representation for use in the attribute map
   */
  public String toAttributeString() {
    return getKey() + ":" + toJson();
  }

  /**
   * Parses a LocalV1License from an attribute string.
   *
   * @param attributeString The attribute string in format "<type>_<version>_<hash>:<json-value>"
   * @return LocalV1License object
   * @throws IllegalArgumentException if the string format is invalid
   */
  public static LocalV1License fromAttributeString(String attributeString) {
    // Null or colon-free input fails with IllegalArgumentException before any parsing.
    if (attributeString == null || !attributeString.contains(":")) {
      throw new IllegalArgumentException("Invalid attribute string format");
    }

    // Splits on the first colon, because the hex key has none while the JSON value contains
    // several.
    int colonIndex = attributeString.indexOf(":");
    String key = attributeString.substring(0, colonIndex);
    String json = attributeString.substring(colonIndex + 1);

    // Verify the key starts with the expected prefix
    if (!key.startsWith("license_v1_")) {
      throw new IllegalArgumentException("Not a v1License attribute string");
    }

    // Malformed JSON surfaces as RuntimeException from fromJson, not IllegalArgumentException.
    LocalV1License license = fromJson(json);

    // Validate that the key matches what would be generated for this license
    // Only validate if both fields are known (not UNKNOWN values)
    boolean recognized = license.getLicenseType() != LicenseType.UNKNOWN
        && license.getDeploymentScope() != DeploymentScope.UNKNOWN;

    // Keys are not checked when either field is UNKNOWN. An enum string this code does not
    // recognize reads as UNKNOWN and would hash differently from the sender's key.
    if (recognized && !key.equals(license.getKey())) {
      throw new IllegalArgumentException("Key mismatch in attribute string");
    }

    return license;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    LocalV1License that = (LocalV1License) obj;
    // The key depends only on the two enums, so hashCode over the enums stays consistent with
    // equals.
    return Objects.equals(key, that.key)
        && licenseType == that.licenseType
        && deploymentScope == that.deploymentScope;
  }

  @Override
  public int hashCode() {
    return Objects.hash(licenseType, deploymentScope);
  }

  @Override
  public String toString() {
    return "LocalV1License{"
        + "key='" + key + '\''
        + ", licenseType=" + licenseType
        + ", deploymentScope=" + deploymentScope
        + '}';
  }
}
