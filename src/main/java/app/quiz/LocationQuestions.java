/*
 * Builds "which city is furthest North, South, East or West" questions from two value-tagged city
 * lists read from CSV resources. drawQuestion loads both lists on first use, picks a direction,
 * draws four spaced cities from the matching list, and takes the index of the highest or lowest
 * value as the answer. release drops the lists, and the next draw reloads them.
 */
package app.quiz;

import java.util.List;
import java.util.logging.Logger;

public class LocationQuestions implements Category {

    private static final Logger logger = Logger.getLogger(LocationQuestions.class.getName());

    /**
     * Both lists are loaded together; only northSouthCities is tested for null before a draw.
     */
    private List northSouthCities;


    private List eastWestCities;

    private QuizDataSource assets;

    public LocationQuestions(QuizDataSource assets) {
        this.assets = assets;
    }

    private void loadData() {
        northSouthCities = DataParser.parseAnswers(assets.readResource("city_location_ns.csv"), null, QuizItem.ValueKind.LOCATION_NS);
        logger.info("parsed city_location_ns data with " + northSouthCities.size() + " answers");

        eastWestCities = DataParser.parseAnswers(assets.readResource("city_location_we.csv"), null, QuizItem.ValueKind.LOCATION_WE);
        logger.info("parsed city_location_we data with " + eastWestCities.size() + " answers");

    }

    @Override
    public void release() {
        northSouthCities = null;
        eastWestCities = null;
    }

    @Override
    public String getName() {
        return "locations";
    }
    @Override
    public String getCode() {
        return "City Locations";
    }
    @Override
    public String getLabel() { return "";}

    @Override
    public Question drawQuestion() {
        if (northSouthCities == null) loadData();
        // This gives 0 to 3 with equal chance, since Math.random is below 1.0: 0 and 1 compare
        // north-south values by highest and lowest, and 2 and 3 compare east-west values.
        int dir = (int) Math.floor(Math.random() * 4.0);
        int spacing;
        int answer = 0;

        List choices = null;
        String heading = null;

        if (dir == 0) {
            spacing = 3;
            choices = ChoiceUtils.pickSpacedValues(northSouthCities, 4, spacing);
            // The highest north-south value counts as furthest North; likewise the highest
            // east-west value below counts as furthest East.
            answer = ChoiceUtils.indexOfMaxValue(choices);
            heading = "Which of these cities is furthest North?";
        }
        else if (dir ==1) {
            spacing = 3;
            choices = ChoiceUtils.pickSpacedValues(northSouthCities, 4, spacing);
            answer = ChoiceUtils.indexOfMinValue(choices);
            heading = "Which of these cities is furthest South?";
        }
        else if (dir == 2) {
            // East-west questions pass a spacing of 5 to pickSpacedValues, while north-south
            // questions pass 3.
            spacing = 5;
            choices = ChoiceUtils.pickSpacedValues(eastWestCities, 4, spacing);
            answer = ChoiceUtils.indexOfMaxValue(choices);
            heading = "Which of these cities is furthest East?";
        }
        else if (dir == 3) {
             spacing = 5;
            choices = ChoiceUtils.pickSpacedValues(eastWestCities, 4, spacing);
            answer = ChoiceUtils.indexOfMinValue(choices);
            heading = "Which of these cities is furthest West?";
        }

        // City questions carry no image key.
        return new Question(heading, null, choices, answer);
    }
}
