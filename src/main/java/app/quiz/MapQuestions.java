/*
 * Builds picture questions: a country outline on about 80% of draws, otherwise a river map, each
 * with up to four names to choose from. Rows come from two CSV files. The first field of each row
 * names the image, and the later fields are answer names, the first of which is correct. When
 * checkAssets is on, rows with no image or fewer than four answers are removed at load. Each drawn
 * row is then removed, so it is not asked again until release clears the lists and a later draw
 * reloads them.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class MapQuestions implements Category  {

    private static final Logger logger = Logger.getLogger(MapQuestions.class.getName());

    private List countries;
    private List rivers;
    private QuizDataSource assets;
    /**
     * Kept so that a reload after release filters the rows again, as the constructor's load did.
     */
    private boolean checkAssets;

    public MapQuestions(QuizDataSource assets, boolean checkAssets) {
        this.assets = assets;
        this.checkAssets = checkAssets;
        if (checkAssets) checkAssets();
    }

    /**
     * Filters both lists in place through Iterator.remove, which avoids a
     * ConcurrentModificationException during the loop.
     */
    private void checkAssets() {
        logger.info("CHECK BEGIN: " + getName());
        if (countries == null) loadData();
        Iterator cit = countries.iterator();
        while (cit.hasNext()) {
            String[] row = (String[]) cit.next();
            String country = row[0];
            // Country image keys are lowercased, while river keys below use the river field as
            // written.
            String resource = "map_" + country.toLowerCase();
            if (!assets.hasResource(resource)) {
                logger.warning("Missing map image for country " + country);
                cit.remove();
            }
            else if (row.length - 1 < 4) {
                logger.warning("Missing answers for country " + country);
                cit.remove();
            }
        }

        Iterator rit = rivers.iterator();
        while (rit.hasNext()) {
            String[] row = (String[]) rit.next();
            String river = row[0];
            String resource = "map_river_" + river;
            if (!assets.hasResource(resource)) {
                logger.warning("Missing map image for river " + river);
                rit.remove();
            }
            else if (row.length - 1 < 4) {
                logger.warning("Missing answers for river " + river);
                rit.remove();
            }
        }
        logger.info("CHECK COMPLETE: " + getName());
    }

    private void loadData() {
        // Each parsed row is read as a String[] of fields by the code below.
        countries = DataParser.parseRows( assets.readResource("maps_countries.csv"));
        logger.info("parsed " + getCode() + " maps_countries.csv with " +  countries.size() + " items");

        rivers = DataParser.parseRows(  assets.readResource("maps_rivers.csv"));
        logger.info("parsed " + getCode() + " maps_rivers.csv with " +  rivers.size() + " items");
    }

    @Override
    public void release() {
        countries = null;
        rivers = null;
    }

    @Override
    public String getName() {
        return "maps";
    }
    @Override
    public String getCode() {
        return "Maps";
    }
    @Override
    public String getLabel() { return "1.11";}

    @Override
    public Question drawQuestion() {
        // A reload after release is checked again, as the constructor's load was.
        if (countries == null) {
            if (checkAssets) checkAssets(); else loadData();
        }

        Question q = null;
        List choices = null;
        String heading = null;
        String imageKey = null;

        // Map of Country
        if (Math.random() < 0.80) {
            String[] country = ChoiceUtils.pickRandomArray(countries);
            // With no rows left the draw returns null instead of a question.
            if (country == null) return null;
            imageKey = "map_" + country[0].toLowerCase();
            heading = "Which country ?";
            choices = new ArrayList();
            QuizItem answer = null;
            // Answers start at field 1; the first one is kept by reference as the correct answer.
            for (int i = 1; i < country.length; i++) {
                QuizItem qi = new QuizItem( country[i]);
                choices.add( qi);
                if ( i == 1) answer = qi;
            }
            Collections.shuffle( choices);
            // Random items are removed until four remain, and the answer is skipped by identity,
            // so it stays; e.g. six answers lose two decoys. A row with fewer than four answers,
            // possible only without checkAssets, keeps them all.
            while ( choices.size() > 4) {
                QuizItem del = ChoiceUtils.pickRandom( choices);
                if ( del != answer) choices.remove(del);
            }
            // Finds where the shuffle put the answer, comparing by identity; -1 would mean it was
            // lost and is logged.
            int ix = -1;
            for ( int i = 0; i < choices.size(); i++)
                if ( choices.get( i) == answer) ix = i;
            if ( ix < 0) {
                logger.warning("Error: unknown correct answer for " + heading);
            }
            q = new Question(heading, imageKey, choices, ix);
            // Removing the drawn row keeps it from being asked again until the lists are reloaded.
            countries.remove(country);
            rivers.remove(country);
        }
        else {
            // Map of River
            String[] river = ChoiceUtils.pickRandomArray(rivers);
            if (river == null) return null;
            // The river field is used unchanged in the key, unlike the lowercased country key.
            imageKey = "map_river_" + river[0];
            heading = "Which river ?";
            choices = new ArrayList();
            QuizItem answer = null;
            for (int i = 1; i < river.length; i++) {
                QuizItem qi = new QuizItem( river[i]);
                choices.add( qi);
                if ( i == 1) answer = qi;
            }
            Collections.shuffle( choices);
            while ( choices.size() > 4) {
                QuizItem del = ChoiceUtils.pickRandom( choices);
                if ( del != answer) choices.remove(del);
            }
            int ix = -1;
            for ( int i = 0; i < choices.size(); i++)
                if ( choices.get( i) == answer) ix = i;
            if ( ix < 0) {
                logger.warning("Error: unknown correct answer for " +  heading);
            }
            q = new Question(heading, imageKey, choices, ix);
            rivers.remove(river);
            countries.remove(river);
        }

        return q;
    }
}
