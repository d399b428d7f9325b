/*
 * Builds film questions. On three of five draws it compares the release years of three films, and
 * on the rest it asks which of four actors led a given film. Film years, lead-actor rounds and an
 * actor list are loaded together on the first draw, and release clears all three. When checkAssets
 * is set, the constructor loads the data at once and logs any lead question that has no answer.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class MovieQuestions implements Category {

    private static final Logger logger = Logger.getLogger(MovieQuestions.class.getName());

    private List filmDates;
    private List leadQuestions;
    private List actors;

    private QuizDataSource assets;

    public MovieQuestions(QuizDataSource assets, boolean checkAssets) {
        this.assets = assets;
        if (checkAssets) checkAssets();
    }

    private void checkAssets() {
        logger.info("CHECK BEGIN: " + getName());
        // Loading here means a checked instance already has its data before its first draw.
        if ( leadQuestions == null) loadData();
        Iterator it = leadQuestions.iterator();
        while (it.hasNext()) {
            Question q = (Question) it.next();
            // Such questions are only logged; they stay in the list.
            if ( q.getChoices().size() < 1)
                logger.warning("Missing answer for film actor question: " + q.getText());
        }
        logger.info("CHECK COMPLETE: " + getName());
    }

    private void loadData() {
        filmDates = DataParser.parseAnswers(assets.readResource("films_dates.csv"), null, QuizItem.ValueKind.YEAR);
        logger.info("parsed film_date data with " + filmDates.size() + " answers");
        leadQuestions = DataParser.parseRounds(assets.readResource("films_leads.csv"), null );
        logger.info("parsed film_actor data with " + leadQuestions.size() + " questions");
        actors = DataParser.parseAnswers(assets.readResource("people_actors.txt"), "actor", QuizItem.ValueKind.PERSON);
        logger.info("parsed people_actors data with " + actors.size() + " answers");
    }



    @Override
    public void release() {
        filmDates = null;
        leadQuestions = null;
        actors = null;
    }

    @Override
    public String getName() {
        return "movies";
    }
    @Override
    public String getCode() {
        return "Movies";
    }
    @Override
    public String getLabel() { return "";}

    @Override
    public Question drawQuestion() {
        if (filmDates == null) loadData();
        // Types 0 to 2 ask about years and types 3 and 4 take the else branch, so two of five
        // draws are actor questions.
        int questionType = (int) Math.floor(Math.random() * 5.0);
        int spacing;
        int answer = 0;

        List choices = null;

        String heading = null;

        if (questionType == 0) {
            spacing = 3;
            // Year questions show three films, not four.
            choices = ChoiceUtils.pickSpacedValues(filmDates, 3, spacing);
            answer = ChoiceUtils.indexOfMaxValue(choices);
            heading = "Which of these films was released most recently?";
        }
        else if (questionType == 1) {

            spacing = 3;
            choices = ChoiceUtils.pickSpacedValues(filmDates, 3, spacing);
            answer = ChoiceUtils.indexOfMinValue(choices);
            heading = "Which of these films was released first?";
        }
        else if (questionType == 2) {
            spacing = 3;
            choices = ChoiceUtils.pickSpacedValues(filmDates, 3, spacing);
            // Any of the three films may be the one asked about, and its year goes into the
            // heading.
            answer = (int) (Math.random() * 3.0);
            heading = "Which of these films was released in " + ((QuizItem) choices.get(answer)).getValue() + "?";
        }
        else  {
            // In a lead question, choice 0 holds the correct actor.
            Question q = ChoiceUtils.pickRandomQuestion(leadQuestions);
            choices = new ArrayList();
            // sanitise choices so there are no duplicates

            int count = 0;
            do {
                QuizItem found = ChoiceUtils.pickRandom( actors);

                boolean alreadyChosen = ChoiceUtils.findByName(choices, found.getName()) != null;
                // A candidate named anywhere in the question's own choices is rejected, so no
                // listed lead for that film is offered as a decoy.
                boolean alreadyQuestioned = ChoiceUtils.findByName(q.getChoices(), found.getName()) != null;
                if (alreadyQuestioned)
                    logger.info("answer forbidden: " + q.getText() + " - " + found.getName());

                if (!alreadyChosen && !alreadyQuestioned) choices.add(found);

                count++;
                // After 101 tries without three decoys, the method starts a fresh draw by
                // recursion, which may be of a different type.
                if (count > 100) return drawQuestion();
            } while (choices.size() < 3);
            // Inserting at index 0 to 3 among three decoys gives four choices with the correct
            // actor at that index; for example, 3 appends it at the end.
            answer = (int) (Math.random() * 4.0);
            choices.add(answer, q.getChoices().get(0));

            heading = "In '" + q.getText() + "' which of these was the lead actor?";
        }

        return new Question(heading, null, choices, answer);
    }
}
