/*
 * Checks how SubjectNames.maybeAddContextName prefixes a subject with its context.
 */
package io.confluent.kafka.schemaregistry.validator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SubjectNamesTest {

    @Test
    void contextQualifiesSubject() {
        assertEquals(":.ctx:orders", SubjectNames.maybeAddContextName("orders", "ctx"));
        // A null subject still gets the prefix, as if it were empty.
        assertEquals(":.ctx:", SubjectNames.maybeAddContextName(null, "ctx"));
    }

    @Test
    void defaultOrEmptyContextLeavesSubjectAlone() {
        // A null, empty, lone-dot or space-padded default context all leave the subject unchanged.
        for (String context : new String[] {null, "", ".", " default "}) {
            assertEquals("orders", SubjectNames.maybeAddContextName("orders", context));
        }
    }
}
