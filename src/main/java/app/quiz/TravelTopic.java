/*
 * Generates travel questions of three kinds (driving side, currency by country, busiest
 * attraction) from data read through a QuizDataSource. Data loads on the first drawQuestion after
 * construction or release. Driving and currency questions pass their correct item to remove on its
 * list, and return null once that list is empty.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class TravelTopic implements Category {
  private List drivingLeft, drivingRight;
  private List currencies, tourism;

  private QuizDataSource source;

  private static final Logger LOG = Logger.getLogger(TravelTopic.class.getName());

  public TravelTopic (QuizDataSource source) {
    this.source = source;
  }

  private void loadData() {
    byte[] bytes;

    bytes = source.readResource("travel_drive_left.txt");
    drivingLeft = DataParser.parseAnswers(bytes, null, null);
    LOG.info("parsed travel_drive_left with "+drivingLeft.size() + " answers");


    bytes = source.readResource("travel_drive_right.txt");
    drivingRight = DataParser.parseAnswers(bytes, null, null);
    LOG.info("parsed travel_drive_right with "+drivingRight.size() + " answers");

    bytes = source.readResource("currency.csv");
    currencies = DataParser.parseRows(bytes);
    LOG.info("parsed currency data with "+currencies.size() + " items");

    bytes = source.readResource("travel_tourism.csv");
    tourism = DataParser.parseAnswers(bytes, null, QuizItem.ValueKind.VISITORS);
    LOG.info("parsed tourism data with "+tourism.size() + " items");
  }

  @Override
  public void release() {
    drivingLeft = drivingRight = null;
    currencies = tourism = null;
  }

  @Override
  public String getName() {
    return "travel";
  }

  @Override
  public String getCode() {
    return "Travel";
  }

  @Override
  public String getLabel() {
    return "1.18";
  }

  @Override
  public Question drawQuestion() {
    // tourism is assigned last in loadData, so a non-null tourism means all four lists were
    // loaded.
    if (tourism == null) {
      loadData();
    }

    List answers = new ArrayList();
    // 0, 1 or 2, each with about a third of the draws.
    int type = (int) (Math.random() * 3);
    String title = null;
    int index = 0;

    if (type == 0) {
      if (drivingLeft.size() == 0) {
        return null;
      }
      // Two right-hand countries serve as wrong options; the left-hand answer goes at a random
      // position 0 to 2 among them.
      answers.addAll(ChoiceUtils.pickSpacedValues(drivingRight, 2, 0));
      QuizItem answer = ChoiceUtils.pickRandom(drivingLeft);
      index = (int) (Math.random() * 3);
      answers.add(index, answer);
      title = "In which of these countries would you drive on the left?";
      drivingLeft.remove(answer);
    }
    else if (type == 1) {
      if (currencies.size() == 0) {
        return null;
      }
      // Each row is an array: element 0 becomes the country name and element 1 the currency text
      // that is shown and compared.
      String correct[] = ChoiceUtils.pickRandomArray(currencies);
      QuizItem answer = new QuizItem(correct[0], 0, correct[1], QuizItem.ValueKind.CURRENCY);
      // attempts counts every trial, whether kept or rejected.
      int attempts = 0;
      do {
        String trial[] = ChoiceUtils.pickRandomArray(currencies);

        // compare currencies by the first three letters of their names
        String cstub = trial[1].substring(0, 3);
        boolean nameClash = false;
        for (Iterator iterator = answers.iterator(); iterator.hasNext(); ) {
          QuizItem existing = (QuizItem) iterator.next();
          nameClash |= cstub.equals(existing.formatValue().substring(0, 3));
        }

        // A wrong option may not share the stub of any chosen option or of the correct currency.
        // Names shorter than 3 characters throw. With too few distinct stubs left, the question
        // is drawn again after 100 tries.
        boolean questionClash = cstub.equals(answer.formatValue().substring(0, 3));

        if (!(nameClash | questionClash)) {
          answers.add(new QuizItem(trial[0], 0, trial[1], QuizItem.ValueKind.CURRENCY));
        }
        if (++attempts > 100) {
          // The recursive call draws a new question of any random kind.
          return drawQuestion();
        }
      } while (answers.size() < 3);

      title = "Which of these countries uses a currency called " + correct[1];

      // Position 0 to 3, since three wrong options are already in place.
      index = (int) (Math.random() * 4);
      answers.add(index, answer);
      currencies.remove(correct);
    }
    else if (type == 2) {
      answers = ChoiceUtils.pickSpacedRatio(tourism, 3, 0.1f);
      // null when a slot needs more than 100 draws
      if (answers == null) {
        return drawQuestion();
      }
      // No item is inserted here; the correct index is wherever the largest visitor value landed
      // in the drawn list.
      index = ChoiceUtils.indexOfMaxValue(answers);
      title = "Which of these tourist attractions receives most visitors annually?";
    }

    return new Question(title, null, answers, index);
  }
}
