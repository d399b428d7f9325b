/*
 * Needs no data files. drawQuestion calls createCalculation repeatedly, rejecting any calculation
 * whose result equals one already chosen, until it has four. It then asks for the greatest or
 * lowest result and lets ChoiceUtils find the answer index. TITLE is chosen once, from the default
 * locale.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Generate random arithmetic questions. The title is localised for the US.
 */

public class MathsQuestions implements Category {

    private static final Logger logger = Logger.getLogger(MathsQuestions.class.getName());

    /**
     * Evaluated once when the class loads, so a later change of the default locale does not affect
     * it.
     */
    public static final String TITLE = Locale.getDefault().getCountry().equals("US") ? "Math" : "Maths";

    public MathsQuestions() {
    }

    private QuizItem createCalculation() {
        // Each of the four operations is equally likely.
        int op = (int) Math.floor(Math.random() * 4.0);
         String text  = null;
        int value = 0;
        if (op == 0) {
            // Addition
            int a = 1 + (int)Math.floor(Math.random() * 20.0);
            int b = 1 + (int)Math.floor(Math.random() * 20.0);
            text =  a + " + " + b;
            value = a + b;
        }
        else if (op == 1) {
            // Subtraction
            int a = 21 + (int)Math.floor(Math.random() * 20.0);
            int b = 1 + (int)Math.floor(Math.random() * 20.0);
            text = a + " - " + b;
            value = a - b;
        }
        else if (op == 2) {
            // Multiplication
            int a = 2 + (int)Math.floor(Math.random() * 5.0);
            int b = 2 + (int)Math.floor(Math.random() * 5.0);
            text = a + " \u00D7 " + b;
            value = a * b;
        }
        else if (op == 3) {
            // Division
            int a = (int)(Math.random() * 5.0) + 2;
        int quotient = (int)(Math.random() * 10.0) + 2;
            text = a*quotient + " \u00F7 " + a;
            value = quotient;
        }
        // The text is what players see, and the int value is what max and min compare.
        return new QuizItem( text, value, String.valueOf( value), QuizItem.ValueKind.NUMBER);
    }

        @Override
    public void release() {
    }

    @Override
    public String getName() {
        return "maths";
    }
    @Override
    public String getCode() {
        return TITLE;
    }
    @Override
    public String getLabel() { return "";}

    @Override
    public Question drawQuestion() {
        List choices = new ArrayList();
        int answer = 0;
        for ( int i = 0; i< 4; i++) {
            QuizItem found;
            boolean ok;
            // sanitise answers so there are no duplicates
            do {
                found = createCalculation();
                ok = true;
                Iterator it = choices.iterator();
                while ( it.hasNext()) {
                    QuizItem existing = (QuizItem) it.next();
                    // ok stays true only if no earlier choice has the same value.
                    ok &= existing.getValue() != found.getValue();
                }
            } while ( !ok);
            choices.add( found);
        }

        String text = null;
        // 0 asks for the greatest value and 1 for the lowest.
        int dir = (int)Math.floor(Math.random() * 2.0);
        if ( dir == 0) {
            answer = ChoiceUtils.indexOfMaxValue( choices);
            text = "Which of these values is greater?";
        }
        else if ( dir == 1) {
            answer = ChoiceUtils.indexOfMinValue( choices);
            text = "Which of these values is lower?";
        }


        return new Question(text, null, choices, answer);
    }
}
