package io.confluent.kafka.schemaregistry.validator.licensing;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.DeploymentScope;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.LicensePrivilegeLevel;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.LicenseType;
import io.confluent.kafka.schemaregistry.validator.licensing.entities.LocalV1License;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator that determines and checks the privilege level of a destination Schema Registry.
 * <p>
 * This validator queries the destination Schema Registry's deployment metadata
 * to retrieve license information and determine the privilege level.
 */
public class DestinationLicenseValidator {

    private static final Logger log = LoggerFactory.getLogger(DestinationLicenseValidator.class);

    /**
     * Validates the destination Schema Registry's license and determines privilege level.
     * If multiple licenses exist, uses the most permissive privilege level.
     *
     * @param client SchemaRegistryClient for the destination registry
     * @return ValidationResult indicating whether validation passed and the privilege level
     */
    public static ValidationResult validateDestination(SchemaRegistryClient client) {
        // Lookup failures are never fatal. Any exception gives a valid result with UNKNOWN, so
        // only a determined CP_FOR_CC level fails validation.
        try {
            List<LocalV1License> licenses = MetadataUtils.getLicenses(client);
            // The highest level wins. A registry holding both an ENTERPRISE and a CP_FOR_CC
            // license passes as ENTERPRISE.
            LicensePrivilegeLevel privilegeLevel = determineHighestPrivilegeLevel(licenses);

            // Hardcoded restriction: reject CP_FOR_CC privilege level
            if (privilegeLevel == LicensePrivilegeLevel.CP_FOR_CC) {
                String message = "Schema validation with destination Schema Registry that has "
                    + "\"Confluent Platform for Confluent Cloud\" license privileges is not "
                    + "permitted. When operating under this specific license, Confluent does not "
                    + "provide support for any self-managed (Confluent Platform) components "
                    + "utilized exclusively for Confluent Platform broker use cases. To be eligible "
                    + "for support, you must ensure you are connecting to a Confluent Cloud broker "
                    + "or are utilizing a valid Enterprise license for a Confluent Platform "
                    + "subscription.";
                log.warn(message);
                // This is the only rejecting path. The message is both logged and returned so
                // callers can surface it.
                return new ValidationResult(false, message, privilegeLevel);
            }

            log.info(
                "Destination Schema Registry validation passed with privilege level: {}",
                privilegeLevel
            );
            // COMMUNITY and UNKNOWN pass here as well.
            return new ValidationResult(true, null, privilegeLevel);
        } catch (Exception e) {
            // If anything goes wrong, don't fail the validation - just allow
            log.warn(
                "Failed to validate destination Schema Registry license, allowing validation to proceed",
                e
            );
            return new ValidationResult(
                true,
                null,
                LicensePrivilegeLevel.UNKNOWN
            );
        }
    }

    /**
     * Determines the highest privilege level from multiple v1Licenses.
     * Returns the most permissive (highest) privilege level among all v1Licenses.
     * Ignores null licenses.
     *
     * @param v1Licenses List of v1Licenses to analyze
     * @return The highest privilege level found
     */
    private static LicensePrivilegeLevel determineHighestPrivilegeLevel(
        List<LocalV1License> v1Licenses
    ) {
        // Starting at the lowest level makes an empty or all-null list return UNKNOWN.
        LicensePrivilegeLevel highestPrivilege = LicensePrivilegeLevel.UNKNOWN;

        for (LocalV1License v1License : v1Licenses) {
            if (v1License == null) {
                continue;
            }

            // Example: ENTERPRISE (ordinal 1) followed by CP_FOR_CC (ordinal 2) keeps ENTERPRISE.
            // Reordering the LicensePrivilegeLevel constants silently changes which license wins.
            LicensePrivilegeLevel currentPrivilege = getV1LicensePrivilegeLevel(v1License);

            // Compare using privilege hierarchy: lower ordinal = higher privilege
            // (LicensePrivilegeLevel enum order: CONFLUENT_CLOUD, ENTERPRISE, CP_FOR_CC,
            // COMMUNITY, UNKNOWN)
            if (currentPrivilege.ordinal() < highestPrivilege.ordinal()) {
                highestPrivilege = currentPrivilege;
            }

            // If we've found the most permissive level, no need to continue
            if (highestPrivilege == LicensePrivilegeLevel.CONFLUENT_CLOUD) {
                break;
            }
        }

        return highestPrivilege;
    }

    /**
     * Determines the privilege level for a single v1License.
     *
     * @param v1License The v1License to analyze
     * @return The privilege level
     */
    private static LicensePrivilegeLevel getV1LicensePrivilegeLevel(LocalV1License v1License) {
        // Check order decides the result. CONFLUENT_CLOUD in either field wins first. A CP_FOR_CC
        // scope then beats any other type, so ENTERPRISE with CP_FOR_CC scope yields CP_FOR_CC.
        LicenseType licenseType = v1License.getLicenseType();
        DeploymentScope deploymentScope = v1License.getDeploymentScope();

        // Highest privilege: Confluent Cloud, don't care what the deployment scope is
        if (licenseType == LicenseType.CONFLUENT_CLOUD
            || deploymentScope == DeploymentScope.CONFLUENT_CLOUD) {
            return LicensePrivilegeLevel.CONFLUENT_CLOUD;
        }

        // Enterprise or CSFLE licenses with a known, non "CP for CC" deployment scope
        if ((licenseType == LicenseType.ENTERPRISE
            || licenseType == LicenseType.CSFLE)
            && deploymentScope != DeploymentScope.CP_FOR_CC
            && deploymentScope != DeploymentScope.UNKNOWN) {
            return LicensePrivilegeLevel.ENTERPRISE;
        }

        // CP privileges to a "CP for CC" SR
        if (deploymentScope == DeploymentScope.CP_FOR_CC) {
            // Reached by every non-cloud type with CP_FOR_CC scope, including ENTERPRISE, CSFLE
            // and UNKNOWN.
            return LicensePrivilegeLevel.CP_FOR_CC;
        }

        // Example: ENTERPRISE with UNKNOWN scope lands here, as does MetadataUtils' failure
        // fallback. What remains, such as OPEN_SOURCE, TRIAL or FREE_TIER with CP scope, becomes
        // COMMUNITY.
        if (licenseType == LicenseType.UNKNOWN || deploymentScope == DeploymentScope.UNKNOWN) {
            return LicensePrivilegeLevel.UNKNOWN;
        }

        // Default: Community
        return LicensePrivilegeLevel.COMMUNITY;
    }

    /**
     * Result of destination license validation.
     */
    public static class ValidationResult {
        /**
         * errorMessage is null whenever valid is true.
         */
        private final boolean valid;
        private final String errorMessage;
        private final LicensePrivilegeLevel privilegeLevel;

        public ValidationResult(
            boolean valid,
            String errorMessage,
            LicensePrivilegeLevel privilegeLevel
        ) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.privilegeLevel = privilegeLevel;
        }

        public boolean isValid() {
            return valid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public LicensePrivilegeLevel getPrivilegeLevel() {
            return privilegeLevel;
        }

        @Override
        public String toString() {
            return "ValidationResult{"
                + "valid=" + valid
                + ", errorMessage='" + errorMessage
                + '\'' + ", privilegeLevel=" + privilegeLevel
                + '}';
        }
    }
}
