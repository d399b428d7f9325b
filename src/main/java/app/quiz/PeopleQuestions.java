/*
 * Builds odd-one-out questions from six lists of people, one per profession, loaded on the first
 * draw. A draw picks two different lists, takes three people from one and one from the other, and
 * shuffles them. The answer is the person from the second list. Half the time the heading asks for
 * that person's profession.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class PeopleQuestions implements Category {

    private static final Logger logger = Logger.getLogger(PeopleQuestions.class.getName());

    private List groups; // one list of people per profession, for guessing which is the odd one
    private QuizDataSource assets;

    public PeopleQuestions(QuizDataSource assets) {
        this.assets = assets;
    }

    private void loadData() {
        // The order of the adds only fixes each list's index; drawQuestion uses just the number of
        // lists.
        groups = new ArrayList();

        List subsets;

        subsets = DataParser.parseAnswers(assets.readResource("people_leaders.txt"), "leader", QuizItem.ValueKind.PERSON);
        logger.info("parsed leader_data with " + subsets.size() + " answers");
        groups.add(subsets);

        subsets = DataParser.parseAnswers(assets.readResource("people_scientists.txt"), "scientist", QuizItem.ValueKind.PERSON);
        logger.info("parsed scientist_data with " + subsets.size() + " answers");
        groups.add(subsets);

        subsets = DataParser.parseAnswers(assets.readResource("people_writers.txt"), "writer", QuizItem.ValueKind.PERSON);
        logger.info("parsed writer_data with " + subsets.size() + " answers");
        groups.add(subsets);

        subsets = DataParser.parseAnswers(assets.readResource("people_composers.txt"), "composer", QuizItem.ValueKind.PERSON);
        logger.info("parsed people_composers with " + subsets.size() + " answers");
        groups.add(subsets);

        subsets = DataParser.parseAnswers(assets.readResource("people_artists.txt"), "artist", QuizItem.ValueKind.PERSON);
        logger.info("parsed artist_data with " + subsets.size() + " answers");
        groups.add(subsets);

        subsets = DataParser.parseAnswers(assets.readResource("people_actors.txt"), "actor", QuizItem.ValueKind.PERSON);
        logger.info("parsed actor_data with " + subsets.size() + " answers");
        groups.add(subsets);

    }

    @Override
    public void release() {
        groups = null;
    }

    @Override
    public String getName() {
        return "people";
    }
    @Override
    public String getCode() {
        return "Famous People";
    }
    @Override
    public String getLabel() { return "";}

    @Override
    public Question drawQuestion() {
        if ( groups == null) loadData();

        // choose two groups, then choose three from one group and one from the other
        int mainIndex;
        int oddIndex;
        // Repeats until the two indexes differ, which is possible because loadData always adds six
        // lists.
        do {
            mainIndex = (int) Math.floor(Math.random() * groups.size());
            oddIndex = (int) Math.floor(Math.random() * groups.size());
        } while (mainIndex == oddIndex);

        List mainGroup = (List) groups.get(mainIndex);
        List oddGroup = (List) groups.get(oddIndex);
        List found;
        found = ChoiceUtils.pickSpacedRatio(mainGroup, 3, 0.0f);
        QuizItem oddOne = ChoiceUtils.pickRandom(oddGroup);
        found.add(oddOne);
        Collections.shuffle(found);

        int answer = 0;
        // Finds the odd person's place after the shuffle by identity.
        for (int i = 0; i < found.size(); i++) {
            if ( found.get(i) == oddOne) answer = i;
        }

        String text;
        if ( Math.random() < 0.5) {
            text = "Which of these people is the odd one out?";
        }
        else {
            // The first person of the odd list supplies the profession wording through
            // formatValue.
            QuizItem category = (QuizItem) oddGroup.get(0);
            text = "Which of these people is the " + category.formatValue() + "?";
        }

        return new Question(text, null, found, answer);
    }
}
