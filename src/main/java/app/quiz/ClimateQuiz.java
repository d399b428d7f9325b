/*
 * Builds four-choice questions asking which place has the lowest or highest temperature, rainfall
 * or sunshine, from CSV rows read on the first draw and held until release(). Columns 0 and 1 form
 * the place name, and columns 2, 3 and 4 hold temperature, rainfall and sunshine hours. Each
 * branch draws rows at random, skips rows with a blank value in its column, and keeps a candidate
 * only when it is far enough from every kept value. Even question types ask for the minimum and
 * odd ones for the maximum.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ClimateQuiz implements Category
{
	private static final Logger LOGGER = Logger.getLogger(ClimateQuiz.class.getName());
	private List climate;
	private QuizDataSource assets;

	public ClimateQuiz(QuizDataSource assets)
	{
		this.assets = assets;
	}

	private void loadClimate()
	{
		climate = DataParser.parseRows(assets.readResource("climate.csv"));
		LOGGER.info("parsed climate data with "+climate.size()+" items");
	}
	
	@Override
	public void release()
	{
		climate = null;
	}

	@Override
	public String getName()
	{
		return "climate";
	}

	@Override
	public String getCode()
	{
		return "Climate";
	}
	
	@Override
	public String getLabel()
	{
		return "1.17";
	}
	
	@Override
	public Question drawQuestion()
	{
		// lazy data load
		if(climate==null)
			loadClimate();

		// choose set of items
		List choices = new ArrayList();
		// select question type
		int qtype = (int) (Math.random()*6);
		int correct_index = -1;
		String text = null;
		// qtype 0 to 5 pairs into temperature (0, 1), rainfall (2, 3) and sunshine (4, 5), and
		// qtype%2 then picks minimum or maximum; for example, 3 asks for the wettest place.
		if(qtype==0 || qtype==1)
		{
			while(true)
			{
				String[] row = ChoiceUtils.pickRandomArray(climate);
				// skip items with missing data
				if(row[2].trim().length()==0)
					continue;
				// prepare
				String name = row[0]+", "+row[1];
				float temp = Float.parseFloat(row[2]);
				// Math.round turns the parsed float into an int value, so 12.6 becomes 13, and the
				// 2-degree spacing below is applied to these rounded values.
				QuizItem candidate = new QuizItem(name, Math.round(temp), null, QuizItem.ValueKind.TEMPERATURE);
				// reject values too close to ones already present
				boolean tooClose = false;
				for(QuizItem item : (List<QuizItem>) choices)
					tooClose |= Math.abs(item.getValue()-candidate.getValue())<2;
				if(!tooClose)
					choices.add(candidate);
				// break when enough items
				if(choices.size()>=4)
				{
					if(qtype%2==0)
					{
						correct_index = ChoiceUtils.indexOfMinValue(choices);
						text = "Which of these places is on average coldest?";
					}
					else
					{
						correct_index = ChoiceUtils.indexOfMaxValue(choices);
						text = "Which of these places is on average warmest?";
					}
					break;
				}
			}
		}
		else if(qtype==2 || qtype==3)
		{
			while(true)
			{
				String[] row = ChoiceUtils.pickRandomArray(climate);
				// skip items with missing data
				if(row[3].trim().length()==0)
					continue;
				// prepare
				String name = row[0]+", "+row[1];
				int rain = Integer.parseInt(row[3]);
				QuizItem candidate = new QuizItem(name, rain, null, QuizItem.ValueKind.RAINFALL);
				// reject values too close to ones already present
				boolean tooClose = false;
				for(QuizItem item : (List<QuizItem>) choices)
					tooClose |= Math.abs(item.getValue()-candidate.getValue())<75;
				if(!tooClose)
					choices.add(candidate);
				// break when enough items
				if(choices.size()>=4)
				{
					if(qtype%2==0)
					{
						correct_index = ChoiceUtils.indexOfMinValue(choices);
						text = "Which of these places is on average dryest?";
					}
					else
					{
						correct_index = ChoiceUtils.indexOfMaxValue(choices);
						text = "Which of these places is on average wettest?";
					}
					break;
				}
			}
		}
		else if(qtype==4 || qtype==5)
		{
			while(true)
			{
				String[] row = ChoiceUtils.pickRandomArray(climate);
				// skip items with missing data
				if(row[4].trim().length()==0)
					continue;
				// prepare
				String name = row[0]+", "+row[1];
				int hrs = Integer.parseInt(row[4]);
				QuizItem candidate = new QuizItem(name, hrs, null, QuizItem.ValueKind.SUNSHINE_HRS);
				// reject values too close to ones already present
				boolean tooClose = false;
				for(QuizItem item : (List<QuizItem>) choices)
					tooClose |= Math.abs(item.getValue()-candidate.getValue())<200;
				if(!tooClose)
					choices.add(candidate);
				// break when enough items
				if(choices.size()>=4)
				{
					if(qtype%2==0)
					{
						correct_index = ChoiceUtils.indexOfMinValue(choices);
						text = "Which of these places receives least sunshine?";
					}
					else
					{
						correct_index = ChoiceUtils.indexOfMaxValue(choices);
						text = "Which of these places receives most sunshine?";
					}
					break;
				}
			}
		}
		return new Question(text, null, choices, correct_index);
	}

}
