package app.quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Shows a number of shapes and asks how many there are.
 */
public class QuantityQuestions implements Category {

    private static final Logger logger = Logger.getLogger(QuantityQuestions.class.getName());

    private static final String[] SHAPE_IMAGES = new String[]{
        "shape_circle",
        "shape_square",
        "shape_triangle",
        "shape_star",
        "shape_blob",
        "shape_heart",
        "shape_android"
    };

    private QuizDataSource assets;

    public QuantityQuestions(QuizDataSource assets, boolean checkAssets) {
        this.assets = assets;
        if ( checkAssets) checkAssets();
    }

    /**
     * Missing images are only logged; drawing still picks from every shape.
     */
    private void checkAssets() {
        logger.info("CHECK BEGIN: " + getName());

        for (String resource :  SHAPE_IMAGES) {
            if ( !assets.hasResource(resource))
                logger.warning("Missing shape image for " + resource);
        }

        logger.info("CHECK COMPLETE: " + getName());
    }

    @Override
    public void release() {
    }

    @Override
    public String getName() {
        return "quantity";
    }

    @Override
    public String getCode() {
        return "Quantity";
    }

    @Override
    public String getLabel() { return "1.12"; }

    @Override
    public Question drawQuestion() {

        List choices = new ArrayList();
        String imageKey = null;

        // The count runs from 12 to 31.
        int count = (int) ( (20.0 * Math.random()) + 12);
        // The stride grows with the count. For example, count 18 gives 1 + 2 + 0 or 1, so a stride
        // of 3 or 4.
        int stride = 1 + (count/9) +  (int) (Math.random() * count/12.0);
        // Shifting back by 0..3 strides puts count at a random place among four values. For
        // example, count 18, stride 3 and shift 2 give 12, 15, 18, 21.
        int start = count - (stride * (int)(Math.random() * 4.0));

        int value;

        for (int i = 0; i < 4; i++) {
            value = start + i*stride;
            choices.add( new QuizItem( String.valueOf( value), value, null, null));
        }
        Collections.sort( choices);
        String heading = "How Many?";


        // Key format: prefix, shape image name and count, separated by colons.
        imageKey = "QuantityImageCreator:" +
                SHAPE_IMAGES[ (int) (Math.random() * SHAPE_IMAGES.length)]+ ":" + count;

        // count is always one of the four values, so its index is always found.
        int answer = ChoiceUtils.indexOfValue(choices, count);

        return new Question(heading, imageKey, choices, answer);
    }

}
