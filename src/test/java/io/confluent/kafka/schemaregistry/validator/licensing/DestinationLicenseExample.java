package io.confluent.kafka.schemaregistry.validator.licensing;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Checks a destination registry's licences from a file: each non-blank line is one deployment
 * attribute string as the registry reports it. Prints the validation result.
 */
public final class DestinationLicenseExample {

    private DestinationLicenseExample() {}

    /**
     * @param args the path of the attribute file
     * @throws IOException if the file cannot be read
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: DestinationLicenseExample FILE");
            System.exit(2);
        }
        List<String> attributes = Files.readAllLines(Path.of(args[0])).stream()
            .map(String::trim)
            .filter(line -> !line.isEmpty())
            .collect(Collectors.toList());
        // The caller's part: a client that answers with the file's attributes.
        SchemaRegistryClient client = () -> new SchemaRegistryDeployment(attributes);
        System.out.println(DestinationLicenseValidator.validateDestination(client));
    }
}
