package app.quiz;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits serialized text at a separator character. Every field is kept, empty ones included, so
 * "a;;b;" gives "a", "", "b" and "" - the exact reverse of joining with the separator.
 */
public abstract class Tokenizer {

  public static List split(String text, char separator) {
    List tokens = new ArrayList();
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == separator) {
        tokens.add(text.substring(start, i));
        start = i + 1;
      }
    }
    tokens.add(text.substring(start));
    return tokens;
  }
}
