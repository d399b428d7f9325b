/*
 * Builds odd-one-out animal questions from four groups read through a QuizDataSource. Data loads
 * on the first drawQuestion after construction or release. Each question takes three items from
 * one group and one from a different group, shuffles the four and records where the odd item ends
 * up.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class AnimalsTopic implements Category {
  private List categories;

  private QuizDataSource source;

  private static final Logger LOG = Logger.getLogger(AnimalsTopic.class.getName());

  public AnimalsTopic (QuizDataSource source) {
    this.source = source;
  }

  private void loadData() {
    categories = new ArrayList();
    byte[] bytes = source.readResource("animals_mammals.txt");
    List mammalAnswers = DataParser.parseAnswers(bytes, "mammal", QuizItem.ValueKind.ANIMAL);
    LOG.info("parsed mammal_data with "+mammalAnswers.size() + " answers");
    bytes = source.readResource("animals_birds.txt");
    List birdAnswers = DataParser.parseAnswers(bytes, "bird", QuizItem.ValueKind.ANIMAL);
    LOG.info("parsed birds_data with "+birdAnswers.size() + " answers");
    bytes = source.readResource("animals_fish.txt");
    List fishAnswers = DataParser.parseAnswers(bytes, "fish", QuizItem.ValueKind.ANIMAL);
    LOG.info("parsed fish_data with "+fishAnswers.size() + " answers");
    bytes = source.readResource("animals_reptiles.txt");
    List reptileAnswers = DataParser.parseAnswers(bytes, "reptile", QuizItem.ValueKind.ANIMAL);
    LOG.info("parsed reptile_data with "+reptileAnswers.size() + " answers");

    // The order here fixes which group each random index in drawQuestion selects.
    categories.add(mammalAnswers);
    categories.add(birdAnswers);
    categories.add(fishAnswers);
    categories.add(reptileAnswers);
  }

  @Override
  public void release() {
    categories = null;
  }

  @Override
  public String getName() {
    return "animals";
  }

  @Override
  public String getCode() {
    return "Animals";
  }

  @Override
  public String getLabel() {
    return "";
  }

  @Override
  public Question drawQuestion () {
    if (categories == null) {
      loadData();
    }
    int mainIndex, oddIndex;
    // Redraws until the indices differ so that the odd item comes from another group; this needs
    // two or more groups, and four are loaded.
    do {
      mainIndex = (int) (Math.random() * categories.size());
      oddIndex = (int) (Math.random() * categories.size());
    } while (mainIndex == oddIndex);

    List mainGroup = (List) categories.get(mainIndex);
    List oddGroup = (List) categories.get(oddIndex);

    List choices = ChoiceUtils.pickSpacedRatio(mainGroup, 3, 0f);
    QuizItem answer = ChoiceUtils.pickRandom(oddGroup);
    choices.add(answer);
    Collections.shuffle(choices);

    int index = 0;
    // Matches by reference, so the index is that of the exact item drawn from the odd group.
    for (int i = 0; i < choices.size(); i++) {
      if (choices.get(i) == answer) {
        index = i;
      }
    }

    String question;
    // Half of the questions name the odd group instead of asking for the odd one out.
    if (Math.random() < .5) {
      question = "Which of these animals is the odd one out?";
    }
    else {
      // formatValue returns the text field for ANIMAL items, so the label is the first item's
      // text.
      String oddGroupName = ((QuizItem)oddGroup.get(0)).formatValue();
      question = "Which of these animals is the " + oddGroupName + "?";
    }

    return new Question(question, null, choices, index);
  }
}
