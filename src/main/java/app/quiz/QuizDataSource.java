/*
 * Supplies raw resource bytes by key, and reports whether a key exists.
 */
package app.quiz;

public interface QuizDataSource {
  boolean hasResource(String key);

  byte[] readResource(String key);
}
