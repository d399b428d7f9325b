package app.quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Odd-one-out questions: three people from one profession and one person from another.
 */
public class PeopleQuestions implements Category {

    private static final Logger logger = Logger.getLogger(PeopleQuestions.class.getName());

    private List groups; // one list of people per profession, for guessing which is the odd one
    private QuizDataSource assets;

    public PeopleQuestions(QuizDataSource assets) {
        this.assets = assets;
    }

    private void loadData() {
        // Each group is added with its own label. At least two groups are needed, or the group
        // draw below never ends.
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
        int g1ix;
        int g2ix;
        // Redraws until the two groups differ; with six groups this takes few tries.
        do {
            g1ix = (int) Math.floor(Math.random() * groups.size());
            g2ix = (int) Math.floor(Math.random() * groups.size());
        } while (g1ix == g2ix);

        List g1 = (List) groups.get(g1ix);
        List g2 = (List) groups.get(g2ix);
        List found;
        // found must accept add, because the outsider is appended to it.
        found = ChoiceUtils.pickSpacedRatio(g1, 3, 0.0f);
        QuizItem qi = ChoiceUtils.pickRandom(g2);
        found.add(qi);
        Collections.shuffle(found);

        int answer = 0;
        for (int i = 0; i < found.size(); i++) {
            QuizItem f = (QuizItem) found.get(i);
            // Identity comparison locates the outsider after the shuffle.
            if ( f == qi) answer = i;
        }

        String text;
        if ( Math.random() < 0.5) {
            text = "Which of these people is the odd one out?";
        }
        else {
            // The heading names the outsider's group from its first item. This relies on every
            // item in a group sharing the label given at load.
            QuizItem category = (QuizItem) g2.get(0);
            text = "Which of these people is the " + category.formatValue() + "?";
        }

        Question q = new Question(text, null, found, answer);
        return q;
    }
}
