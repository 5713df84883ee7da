/*
 * Builds a context-qualified subject name by prefixing the normalized context, and leaves the
 * subject unchanged for a missing or default context.
 */
package io.confluent.kafka.schemaregistry.validator.core;

import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;

public final class SubjectNames {
    public static final String DEFAULT_CONTEXT_NAME = "default";

    private SubjectNames() {}

    public static String maybeAddContextName(String subject, String contextName) {
        if (contextName == null || contextName.isEmpty() || contextName.equals(".")
                || contextName.trim().equals(DEFAULT_CONTEXT_NAME)) {
            return subject;
        }
        contextName = QualifiedSubject.normalizeContext(contextName);
        // A null subject yields the normalized context alone.
        return subject != null ? contextName + subject : contextName;
    }

}
