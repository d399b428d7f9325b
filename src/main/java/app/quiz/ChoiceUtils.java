/*
 * Static helpers that choose among lists holding QuizItem, Question or String[] entries: lookup by
 * name or value, min or max by value, uniform random draws, and random draws that keep picked
 * values apart. Every random index scales Math.random() by the list size and truncates, so each
 * index from 0 to size - 1 is equally likely. The spaced pickers fill their result one slot at a
 * time, redrawing a candidate until it is new and far enough from every earlier pick.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public abstract class ChoiceUtils {

  private static final Logger LOGGER = Logger.getLogger(ChoiceUtils.class.getName());

  /**
   * Returns the first item whose name matches ignoring case, or null when none does.
   */
  public static QuizItem findByName(List choices, String name) {
    for (int i = 0; i < choices.size(); i++) {
      QuizItem item = (QuizItem)choices.get(i);
      if (item.getName().equalsIgnoreCase(name)) return item;
    }
    return null;
  }

  /**
   * Takes size consecutive entries starting at a random offset below choices.size() - size; size
   * must not exceed the list length, and when the two are equal the offset is 0 and the whole list
   * comes back in order.
   */
  public static List pickRandomSubset(List choices, int size) {
    List subset = new ArrayList();
    int skip = (int)(Math.random() * (choices.size() - size));
    for (int i = 0; i < size; i++) subset.add(choices.get(skip + i));
    return subset;
  }

  /**
   * The i == 0 test seeds maxValue from the first item, so negative values work. Ties keep the
   * earliest index: values 5, 9, 9 give 1. An empty list gives 0.
   */
  public static int indexOfMaxValue(List choices) {
    int result = 0, maxValue = 0;
    for (int i = 0; i < choices.size(); i++) {
      QuizItem item = (QuizItem)choices.get(i);
      if (i == 0 || item.getValue() > maxValue) {
        maxValue = item.getValue();
        result = i;
      }
    }
    return result;
  }

  /**
   * Mirror of indexOfMaxValue: the first item seeds minValue, ties keep the earliest index, and an
   * empty list gives 0.
   */
  public static int indexOfMinValue(List choices) {
    int result = 0, minValue = 0;
    for (int i = 0; i < choices.size(); i++) {
      QuizItem item = (QuizItem)choices.get(i);
      if (i == 0 || item.getValue() < minValue) {
        minValue = item.getValue();
        result = i;
      }
    }
    return result;
  }

  public static QuizItem pickRandom(List choices) {
    int index = (int)(Math.random() * choices.size());
    return (QuizItem)choices.get(index);
  }

  /**
   * Spacing is relative to the candidate's own value. With minRatio 0.5, a candidate of 20 against
   * an earlier 10 gives 10 / 20 = 0.5 and passes, while 15 gives 5 / 15 and is redrawn. If one
   * slot needs more than 100 draws, the whole call returns null.
   */
  public static List pickSpacedRatio(List choices, int size, float minRatio) {
    List result = new ArrayList();
    for (int i = 0; i < size; i++) {
      int attempts = 0;
      QuizItem item;
      boolean good;
      do {
        int index = (int)(Math.random() * choices.size());
        item = (QuizItem)choices.get(index);
        good = true;
        good &= !result.contains(item);
        for(int j = 0; j < result.size(); j++) {
          QuizItem prev = (QuizItem)result.get(j);
          float dist = Math.abs(item.getValue() - prev.getValue());
          good &= dist / item.getValue() >= minRatio;
        }
        if (++attempts > 100)
          return null;
      } while (!good);
      result.add(item);
  }
  return result;
}

  /**
   * After 101 draws the last candidate is kept even if it fails the checks. The result therefore
   * always has size entries.
   */
  public static List pickSpacedValues(List choices, int size, int minDist) {
    List result = new ArrayList();
    for (int i = 0; i < size; i++) {
      int attempts = 0;
      QuizItem item;
      boolean good;
      do {
        int index = (int)(Math.random() * choices.size());
        item = (QuizItem)choices.get(index);
        good = true;
        good &= !result.contains(item);
        for(int j = 0; j < result.size(); j++) {
          QuizItem prev = (QuizItem)result.get(j);
          int dist = Math.abs(item.getValue() - prev.getValue());
          good &= dist >= minDist;
        }
      } while (++attempts <= 100  && !good);
      result.add(item);
    }
    return result;
  }

  /**
   * An empty list returns null instead of indexing into it.
   */
  public static Question pickRandomQuestion(List choices) {
    if (choices.size() == 0) return null;
    int index = (int)(Math.random() * choices.size());
    return (Question)choices.get(index);
  }

  /**
   * Same empty-list rule, for a list of string arrays.
   */
  public static String[] pickRandomArray(List choiceArrays) {
    if (choiceArrays.size() == 0) return null;
    int index = (int)(Math.random() * choiceArrays.size());
    return (String[])choiceArrays.get(index);
  }

  /**
   * Returns the index of the first item with exactly this value, or -1.
   */
  public static int indexOfValue(List choices, int value) {
    for (int i = 0; i < choices.size(); i++) {
      QuizItem item = (QuizItem)choices.get(i);
      if (item.getValue() == value) return i;
    }
    return -1;
  }
}
