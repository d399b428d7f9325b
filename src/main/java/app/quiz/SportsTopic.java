/*
 * Generates sports questions from six athlete lists and three trivia sets read through a
 * QuizDataSource. Data loads on the first drawQuestion after construction or release, and
 * sportLists alone decides whether to reload. About 65% of draws ask which athlete belongs to a
 * named sport; the rest take a parsed trivia question and add two distractors from the same set.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class SportsTopic implements Category {
  private List sportLists;
  private List trivia;

  private QuizDataSource source;

  private static final Logger LOG = Logger.getLogger(SportsTopic.class.getName());

  public SportsTopic (QuizDataSource source) {
    this.source = source;
  }

  @Override
  public void release() {
    sportLists = null;
    trivia = null;
  }

  @Override
  public String getName() {
    return "sports";
  }

  @Override
  public String getCode() {
    return "Sports";
  }

  @Override
  public String getLabel() {
    return "";
  }

  @Override
  public Question drawQuestion () {
    if (sportLists == null) {
      loadData();
    }
    Question question;
    double type = Math.random();
    // Math.random is in [0, 1), so values above .35 pick multiple choice, roughly 65% of draws.
    if (type > .35) {
      question = buildMultipleChoice();
    }
    else {
      question = buildTriviaQuestion();
    }
    return question;
  }

  private Question buildMultipleChoice() {
    int otherIndex, answerGroupIndex;
    // Distinct indices keep the correct athlete out of the group that the wrong options come from.
    do {
      otherIndex = (int) (Math.random() * sportLists.size());
      answerGroupIndex = (int) (Math.random() * sportLists.size());
    } while (otherIndex == answerGroupIndex);

    List otherGroup = (List) sportLists.get(otherIndex);
    List answerGroup = (List) sportLists.get(answerGroupIndex);

    // Two wrong options plus the answer make three choices.
    List answers = ChoiceUtils.pickSpacedRatio(otherGroup, 2, 0f);
    QuizItem answer = ChoiceUtils.pickRandom(answerGroup);
    answers.add(answer);
    Collections.shuffle(answers);

    int index = 0;
    for (int i = 0; i < answers.size(); i++) {
      if (answers.get(i) == answer) {
        index = i;
      }
    }

    // For PERSON items formatValue returns the text, so the sport label is the first answer's
    // text.
    String answerGroupName = ((QuizItem)answerGroup.get(0)).formatValue();
    String question = "Which of these sportspeople is associated with " + answerGroupName + "?";
    return new Question(question, null, answers, index);
  }

  private Question buildTriviaQuestion() {
    int index = (int)(Math.random() * trivia.size());
    List list = (List)trivia.get(index);
    // The question's choice at index 0 is treated as its correct answer, as used below.
    Question question = ChoiceUtils.pickRandomQuestion(list);
    List answers = new ArrayList();

    // Each distractor is the index-0 choice of another random question in the same set; it is
    // skipped when its name matches a distractor already taken or any choice of the current
    // question, so the loop needs at least two other names in the set.
    do {
      QuizItem distractor = (QuizItem) ChoiceUtils.pickRandomQuestion(list).getChoices().get(0);
      boolean nameClash = ChoiceUtils.findByName(answers, distractor.getName()) != null;
      boolean questionClash = ChoiceUtils.findByName(question.getChoices(), distractor.getName()) != null;
      if (questionClash) {
        LOG.info("answer forbidden: " + question.getText() + " - " + distractor.getName());
      }
      if (!(nameClash|questionClash)) {
        answers.add(distractor);
      }
    } while (answers.size() < 2);

    // Index 0 to 2 inserts the answer among the two distractors; 2 appends it.
    index = (int)(Math.random() * 3);
    QuizItem answer = (QuizItem) question.getChoices().get(0);
    answers.add(index, answer);
    String title = question.getText();

    return new Question(title, null, answers, index);
  }

  /**
   * Parses every file on each call and replaces both lists, so calling it again discards earlier
   * data.
   */
  public void loadData() {
    sportLists = new ArrayList();
    byte[] bytes = source.readResource("sport_athletics.txt");
    List athleticsAnswers = DataParser.parseAnswers(bytes, "athletics", QuizItem.ValueKind.PERSON);
    LOG.info("parsed sport_athletics with "+athleticsAnswers.size() + " answers");

    bytes = source.readResource("sport_baseball.txt");
    List baseballAnswers = DataParser.parseAnswers(bytes, "baseball", QuizItem.ValueKind.PERSON);
    LOG.info("parsed sport_baseball with "+baseballAnswers.size() + " answers");

    bytes = source.readResource("sport_boxing.txt");
    List boxingAnswers = DataParser.parseAnswers(bytes, "boxing", QuizItem.ValueKind.PERSON);
    LOG.info("parsed sport_boxing with "+boxingAnswers.size() + " answers");

    bytes = source.readResource("sport_football.txt");
    // The football file is tagged soccer rather than football.
    List footballAnswers = DataParser.parseAnswers(bytes, "soccer", QuizItem.ValueKind.PERSON);
    LOG.info("parsed sport_football with "+footballAnswers.size() + " answers");

    bytes = source.readResource("sport_golf.txt");
    List golfAnswers = DataParser.parseAnswers(bytes, "golf", QuizItem.ValueKind.PERSON);
    LOG.info("parsed sport_golf with "+golfAnswers.size() + " answers");

    bytes = source.readResource("sport_tennis.txt");
    List tennisAnswers = DataParser.parseAnswers(bytes, "tennis", QuizItem.ValueKind.PERSON);
    LOG.info("parsed sport_tennis with "+tennisAnswers.size() + " answers");

    sportLists.add(athleticsAnswers);
    sportLists.add(baseballAnswers);
    sportLists.add(boxingAnswers);
    sportLists.add(footballAnswers);
    sportLists.add(golfAnswers);
    sportLists.add(tennisAnswers);

    trivia = new ArrayList();

    // The same null kind is passed to every parseRounds call.
    QuizItem.ValueKind kind = null;
    List olympicsQuestions = DataParser.parseRounds(source.readResource("sport_olympics.csv"), kind);
    List worldcupQuestions = DataParser.parseRounds(source.readResource("sport_worldcups.csv"), kind);
    List seriesQuestions = DataParser.parseRounds(source.readResource("sport_worldseries.csv"), kind);

    // The trivia set order fixes what each random index in buildTriviaQuestion selects.
    trivia.add(olympicsQuestions);
    trivia.add(worldcupQuestions);
    trivia.add(seriesQuestions);
  }
}
