/*
 * Holds one multiple-choice question (text, optional hint, QuizItem choices, correct index) and
 * converts it to and from one semicolon-separated line. serialize writes the text, the hint, the
 * choice count, each item's own form and then the index, and parse reads the fields back in that
 * order.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Question {

  public Question(String text, String hint, List choiceList, int correctIndex) {
    this.text = text;
    this.hint = hint;
    this.choices = choiceList;
    this.correctIndex = correctIndex;
  }

  /**
   * Undoes StringBuffer writing a null hint as the text null; a real hint of exactly null also
   * comes back as null.
   */
  private static String nullIfLiteralNull(String s) {
    return s.equals("null") ? null : s;
  }

  /**
   * The count is field 2 and the choices start at field 3, so the correct index sits at field 3 +
   * count: with two choices it is field 5. A non-numeric count or index makes Integer.valueOf
   * throw NumberFormatException.
   */
  public static Question parse(String line) {
    List result = Tokenizer.split(line, ';');
    String text = (String)result.get(0);
    String hint = nullIfLiteralNull((String)result.get(1));
    int numChoices = Integer.valueOf((String)result.get(2));
    List choices = new ArrayList();
    int nextIndex = 3;
    for (int i=0; i < numChoices; i++, nextIndex++)
      choices.add(QuizItem.parse((String)result.get(nextIndex)));
    int correctIndex = Integer.valueOf((String)result.get(nextIndex));
    return new Question(text, hint, choices, correctIndex);
  }

  public List getChoices() { return choices; }

  public int getCorrectIndex() {  return correctIndex; }

  public String getHint() { return hint; }

  public String getText() { return text; }

  public String serialize() {
    StringBuffer sb = new StringBuffer();
    sb.append(text);
    sb.append(';');
    sb.append(hint);
    sb.append(';');
    sb.append(String.valueOf(choices.size()));
    sb.append(';');
    for (Iterator i = choices.iterator(); i.hasNext();) {
      QuizItem item = (QuizItem)i.next();
      sb.append(item.serialize());
      sb.append(';');
    }
    sb.append(String.valueOf(correctIndex));
    return sb.toString();
  }

  public void setCorrectIndex(int i) { correctIndex = i; }

  private String text, hint;
  private List choices;
  private int correctIndex;
}
