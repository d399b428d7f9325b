/*
 * Builds music questions. On three of five draws it compares the release years of three albums,
 * and on the rest it asks which of four names is the frontman or lead for an artist. Decoys for
 * the lead question are the correct answers of other lead questions. Both lists load on first
 * draw.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MusicQuestions implements Category {

    private static final Logger logger = Logger.getLogger(MusicQuestions.class.getName());

    private List albums; // for comparing year of release
    private List leadQuestions; // of artist, one answer

    private QuizDataSource assets;

    public MusicQuestions(QuizDataSource assets) {
        this.assets = assets;
    }


    private void loadData() {

        albums = DataParser.parseAnswers(assets.readResource("music_albums.csv"), null, QuizItem.ValueKind.YEAR);
        logger.info("parsed music_albums data with " + albums.size() + " answers");

        leadQuestions = DataParser.parseRounds(assets.readResource("music_leads.csv"), null );
        logger.info("parsed music_leads data with " + leadQuestions.size() + " questions");
    }

    @Override
    public void release() {
        // Only albums is cleared, but drawQuestion tests albums, so the next draw reloads both
        // lists.
        albums = null;
    }

    @Override
    public String getName() {
        return "music";
    }
    @Override
    public String getCode() {
        return "Music";
    }
    @Override
    public String getLabel() { return "";}

    @Override
    public Question drawQuestion() {
        if ( albums == null) loadData();
        int questionType = (int) Math.floor(Math.random() * 5.0);
        int spacing;
        int answer = 0;

        List choices = null;
        String heading = null;

        // Types 1 to 3 ask about years, and types 0 and 4 take the else branch.
        if (questionType == 1) {
            spacing = 3;
            choices = ChoiceUtils.pickSpacedValues(albums, 3, spacing);
            answer = ChoiceUtils.indexOfMaxValue(choices);
            heading = "Which of these albums was released most recently?";
        }
        else if (questionType == 2) {
            spacing = 3;
            choices = ChoiceUtils.pickSpacedValues(albums, 3, spacing);
            answer = ChoiceUtils.indexOfMinValue(choices);
            heading = "Which of these albums was released first?";
        }
        else if (questionType == 3) {
            spacing = 3;
            choices = ChoiceUtils.pickSpacedValues(albums, 3, spacing);
            // Any of the three albums may be the one asked about, and its year goes into the
            // heading.
            answer = (int) (Math.random() * 3.0);
            heading = "Which of these albums was released in " + ((QuizItem) choices.get(answer)).getValue() + "?";
        }
        else {
            Question q = ChoiceUtils.pickRandomQuestion(leadQuestions);
            choices = new ArrayList();
            do {
                // Decoys are the first choices of randomly drawn lead questions; drawing the same
                // question gives its own answer, which the check below rejects. There is no
                // attempt limit here: the loop ends only once three names pass both checks.
                QuizItem candidate = (QuizItem) ChoiceUtils.pickRandomQuestion(leadQuestions).getChoices().get(0);
                boolean alreadyChosen = ChoiceUtils.findByName(choices, candidate.getName()) != null;
                boolean alreadyQuestioned = ChoiceUtils.findByName(q.getChoices(), candidate.getName()) != null;
                if (!alreadyChosen && !alreadyQuestioned) choices.add(candidate);
            } while (choices.size() < 3);
            // Inserting at index 0 to 3 among three decoys gives four choices with the correct
            // lead at that index.
            answer = (int)(Math.random() * 4.0);
            choices.add(answer, q.getChoices().get(0));

            heading = "In '" + q.getText() + "' which of these is the frontman or lead?";
        }

        return new Question(heading, null, choices, answer);
    }
}
