/*
 * Builds year questions from three banks of rounds (science, wars, events) whose correct choice
 * holds the true year. A draw starts at a random bank and falls through to the next ones when a
 * pick comes back null, then removes the chosen round so it isn't asked again until release() and
 * a reload. The round's choices are replaced by three evenly spaced years, one of them the true
 * year, which are then sorted and re-indexed.
 */
package app.quiz;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class DateQuiz implements Category
{
	private static final Logger LOGGER = Logger.getLogger(DateQuiz.class.getName());
	private List scienceQuestions;
	private List warQuestions;
	private List eventQuestions;
	private QuizDataSource assets;

	public DateQuiz(QuizDataSource assets)
	{
		this.assets = assets;
	}

	/**
	 * Year 0 and below count back with no year zero, so 0 gives "1 BC" and -99 gives "100 BC";
	 * years 1 to 1099 get "AD", as in "800 AD", and later years are plain numbers.
	 */
	private String formatYear(int year)
	{
		if(year<=0)
			return String.format("%d BC", 1-year);
		else if(year<1100)
			return String.format("%d AD", year);
		else
			return String.format("%d", year);	
	}
	
	private void loadQuestions()
	{
		scienceQuestions = DataParser.parseRounds(assets.readResource("science.csv"), QuizItem.ValueKind.YEAR);
		LOGGER.info("parsed science_data with "+scienceQuestions.size()+" questions");
		warQuestions = DataParser.parseRounds(assets.readResource("wars.csv"), QuizItem.ValueKind.YEAR);
		LOGGER.info("parsed war_data with "+warQuestions.size()+" questions");
		eventQuestions = DataParser.parseRounds(assets.readResource("events.csv"), QuizItem.ValueKind.YEAR);
		LOGGER.info("parsed event_data with "+eventQuestions.size()+" questions");
	}
	
	@Override
	public void release()
	{
		scienceQuestions = null;
		warQuestions = null;
		eventQuestions = null;
	}

	@Override
	public String getName()
	{
		return "dates";
	}

	@Override
	public String getCode()
	{
		return "Historic Dates";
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
		if(scienceQuestions==null)
			loadQuestions();

		int firstBank = (int) (Math.random()*3);

		Question q = null;
		for(int i=0 ; i<3 ; i+=1)
		{
			// Modulo 3 wraps the start bank, so starting at 2 tries banks 2, 0 and 1.
			int bank = (firstBank+i)%3;
			if(bank==0)
			{
				q = ChoiceUtils.pickRandomQuestion(scienceQuestions);
				scienceQuestions.remove(q);
			}
			else if(bank==1)
			{
				q = ChoiceUtils.pickRandomQuestion(warQuestions);
				warQuestions.remove(q);
			}
			else if(bank==2)
			{
				q = ChoiceUtils.pickRandomQuestion(eventQuestions);
				eventQuestions.remove(q);
			}
			if(q!=null)
				break;
		}
		if(q==null)
			return null;
		
		// only correct item at index 0
		QuizItem item = (QuizItem)q.getChoices().get(q.getCorrectIndex());
		q.getChoices().clear();
		// The round is changed in place here, which is fine because it was just removed from its
		// bank.
		int correctYear = item.getValue();
		
		// pick neighbours spaced out
		final int steps = 4;
		final int offset = (int) (Math.random()*(steps-1));
		// The divisor is 10 to 14, and offset 0 to 2 puts the true year at that step, so one
		// generated year equals correctYear. Example: correctYear 1900, divisor 10, offset 1 gives
		// range 15 and choices 1885, 1900, 1915.
		final int range = (2050 - correctYear)/((int) (Math.random()*5) + (steps+6));
		final int bias = correctYear - offset*range;
		for(int i=0 ; i<(steps-1) ; i+=1)
		{
			int year = i*range + bias;
			String name = formatYear(year);
			QuizItem choice = new QuizItem(name, year, null, null);
			q.getChoices().add(choice);
		}
		
		// arrange correct answer
		Collections.sort(q.getChoices());
		q.setCorrectIndex(ChoiceUtils.indexOfValue(q.getChoices(), correctYear));
		
		return q;
	}

}
