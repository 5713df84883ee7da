// Stand-in for the schema registry client library, which no package registry here serves: only the
// member that this library calls.
package io.confluent.kafka.schemaregistry.utils;

/**
 * Subject names qualified by a context, written as {@code :.<context>:<subject>}.
 */
public final class QualifiedSubject {

  private QualifiedSubject() {}

  /**
   * Normalizes a context name to its prefix form: {@code ctx}, {@code .ctx} and {@code :.ctx:}
   * all give {@code :.ctx:}.
   *
   * @param context the context name
   * @return the context as it stands before a subject name
   */
  public static String normalizeContext(String context) {
    String name = context;
    if (name.length() > 1 && name.startsWith(":") && name.endsWith(":")) {
      name = name.substring(1, name.length() - 1);
    }
    if (!name.startsWith(".")) {
      name = "." + name;
    }
    return ":" + name + ":";
  }
}
