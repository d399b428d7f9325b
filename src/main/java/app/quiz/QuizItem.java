/*
 * Holds one quiz answer as a name, an int value, optional preformatted text and a kind that
 * decides how the value is displayed. Items order by value, and serialize and parse convert to and
 * from four '#'-separated fields in which null is written as the literal null.
 */
package app.quiz;

import java.util.List;

public class QuizItem implements Comparable {


  public enum ValueKind {
    YEAR, POPULATION, LOCATION_NS, LOCATION_WE, AREA, FLAG, TEMPERATURE,
    RAINFALL, SUNSHINE_HRS, VISITORS, NUMBER,
    PERSON, ANIMAL, FOOD, CURRENCY,
    SIMPLE;


  }

  public QuizItem (String name) {
    this(name, 0, null, null);
  }

  public QuizItem (String name, int value, String formatted, ValueKind kind) {
    this.name = name;
    this.value = value;
    this.text = formatted;
    this.kind = kind;
  }

  /**
   * A field really spelled null also comes back as null.
   */
  private static String nullIfLiteral (String text) {
    return text.equals("null") ? null : text;
  }

  /**
   * Example: Paris#2100000#null#POPULATION gives name Paris, value 2100000, no text and kind
   * POPULATION; a non-numeric value or an unknown kind name throws.
   */
  public static QuizItem parse (String serial) {
    List tokens = Tokenizer.split(serial, '#');
    String name = nullIfLiteral((String) tokens.get(0));
    int value = Integer.parseInt((String)tokens.get(1));
    String text = nullIfLiteral((String)tokens.get(2));
    String kname = (String) tokens.get(3);
    if (kname.equals("null")) {
      kname = null;
    }
    ValueKind kind = kname == null ? null : ValueKind.valueOf(kname);
    return new QuizItem(name, value, text, kind);
  }

  /**
   * Compares instead of subtracting, so values near the int limits cannot overflow the result.
   */
  public int compareByValue (QuizItem other) {
    if (getValue() > other.getValue()) {
      return 1;
    }
    if (getValue() < other.getValue()) {
      return -1;
    }
    return 0;
  }

  @Override
  public int compareTo(Object other) {
    return compareByValue((QuizItem) other);
  }

  public String getName() {
    return name;
  }

  public String formatValue() {
    if (kind == null) {
      return null;
    }
    if (kind == ValueKind.POPULATION) {
      // E.g. 2100000 gives 2.1 M, formatted in the default locale.
      return String.format("%.1f M", getValue()/1000000f);
    }
    if (kind == ValueKind.AREA) {
      return String.format("%,d sq km", getValue());
    }
    if (kind == ValueKind.LOCATION_NS) {
      // Negative values are south, e.g. -33 gives 33 S; LOCATION_WE below treats negatives as west
      // in the same way.
      if (getValue() < 0) {
        return String.format("%d S", -getValue());
      }
      return String.format("%d N", getValue());
    }
    if (kind == ValueKind.LOCATION_WE) {
      if (getValue() < 0) {
        return String.format("%d W", -getValue());
      }
      return String.format("%d E", getValue());
    }
    if (kind == ValueKind.YEAR) {
      return String.format("%d", getValue());
    }
    if (kind == ValueKind.TEMPERATURE) {
      return String.format("mean temp %d °C", getValue());
    }
    if (kind == ValueKind.RAINFALL) {
      // getValue()/10 is integer division done before Math.round, so 1239 gives 123.
      return String.format("%d cm annual rainfall", Math.round(getValue()/10));
    }
    if (kind == ValueKind.SUNSHINE_HRS) {
      return String.format("%d hours annually", getValue());
    }
    if (kind == ValueKind.VISITORS) {
      return String.format("%.1f M ", getValue()/1000000f);
    }
    // NUMBER and the five kinds below it show the stored text as is and ignore the value; FLAG has
    // no branch and yields null.
    if (kind == ValueKind.NUMBER) {
      return text;
    }
    if (kind == ValueKind.PERSON) {
      return text;
    }
    if (kind == ValueKind.ANIMAL) {
      return text;
    }
    if (kind == ValueKind.FOOD) {
      return text;
    }
    if (kind == ValueKind.CURRENCY) {
      return text;
    }
    if (kind == ValueKind.SIMPLE) {
      return text;
    }
    return null;
  }

  public String getText() {
    return text;
  }

  public int getValue() {
    return value;
  }

  public String serialize() {
    // A '#' inside name or text would add a field and shift the tokens that parse reads.
    return new StringBuffer().append(name).append('#').append(String.valueOf(value)).append('#').append(text).append('#').append(String.valueOf(kind)).toString();
  }

  private String text;
  private String name;
  private int    value;
  private ValueKind kind;
}
