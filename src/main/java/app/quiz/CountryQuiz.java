/*
 * Builds three-choice questions about country area or population from two answer lists parsed on
 * the first draw. Each list holds QuizItems whose value comes from the second CSV column. The two
 * lists load and release together, so checking only areas for null is enough to know both are
 * present. A failed pick makes drawQuestion call itself again with a new random type.
 */
package app.quiz;

import java.util.List;
import java.util.logging.Logger;

public class CountryQuiz implements Category
{
	private static final Logger LOGGER = Logger.getLogger(CountryQuiz.class.getName());
	private List areas;
	private List populations;
	private QuizDataSource assets;

	public CountryQuiz(QuizDataSource assets)
	{
		this.assets = assets;
	}

	private void loadCountries()
	{
		// With a null default text, rows without a third column give items with null text, and a
		// row with a blank value gets its position in the list as its value.
		areas = DataParser.parseAnswers(assets.readResource("country_area.csv"), null, QuizItem.ValueKind.AREA);
		LOGGER.info("parsed country_area with "+areas.size()+" answers");
		populations = DataParser.parseAnswers(assets.readResource("country_population.csv"), null, QuizItem.ValueKind.POPULATION);
		LOGGER.info("parsed country_population with "+populations.size()+" answers");
	}
	
	@Override
	public void release()
	{
		areas = null;
		populations = null;
	}

	@Override
	public String getName()
	{
		return "countries";
	}

	@Override
	public String getCode()
	{
		return "Countries";
	}
	
	@Override
	public String getLabel()
	{
		return "";
	}
	
	@Override
	public Question drawQuestion()
	{
		// lazy data load
		if(areas==null)
			loadCountries();

		// select question type
		int qtype = (int) (Math.random()*4);
		List choices;
		int correct_index;
		String text;
		// qtype 0 and 1 ask about area, 2 and 3 about population. Each picks three choices, with
		// the answer at the largest or smallest value, and draws again when no pick is found.
		if(qtype==0)
		{
			choices = ChoiceUtils.pickSpacedRatio(areas, 3, 0.2f);
			// The retry draws a fresh qtype, so it can switch between area and population, and it
			// keeps recursing until some pick succeeds.
			if(choices==null)
				return drawQuestion();
			correct_index = ChoiceUtils.indexOfMaxValue(choices);
			text = "Which of these countries has the greatest area?";
		}
		else if(qtype==1)
		{
			choices = ChoiceUtils.pickSpacedRatio(areas, 3, 0.2f);
			if(choices==null)
				return drawQuestion();
			correct_index = ChoiceUtils.indexOfMinValue(choices);
			text = "Which of these countries has the smallest area?";
		}
		else if(qtype==2)
		{
			choices = ChoiceUtils.pickSpacedRatio(populations, 3, 0.2f);
			if(choices==null)
				return drawQuestion();
			correct_index = ChoiceUtils.indexOfMaxValue(choices);
			text = "Which of these countries has the largest population?";
		}
		else if(qtype==3)
		{
			choices = ChoiceUtils.pickSpacedRatio(populations, 3, 0.2f);
			if(choices==null)
				return drawQuestion();
			correct_index = ChoiceUtils.indexOfMinValue(choices);
			text = "Which of these countries has the smallest population?";
		}
		else
		{
			choices = null;
			correct_index = 0;
			text = null;
		}
		return new Question(text, null, choices, correct_index);
	}

}
