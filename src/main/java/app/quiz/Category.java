/*
 * Contract for a quiz category: identifying strings, question drawing and release.
 */
package app.quiz;

public interface Category {
  String getCode();
  String getName();
  String getLabel();
  Question drawQuestion();
  void release();
}
