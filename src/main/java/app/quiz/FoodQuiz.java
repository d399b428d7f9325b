/*
 * Asks food questions of two kinds with equal odds: an odd-one-out among items from three food
 * groups, and general multiple-choice rounds from a question bank. Both kinds share one load that
 * fills groups and generalQuestions together, and release() clears both. General rounds are
 * removed once asked, while group items are not.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class FoodQuiz implements Category
{
	private static final Logger LOGGER = Logger.getLogger(FoodQuiz.class.getName());
	private List groups;
	private List generalQuestions;
	private QuizDataSource assets;

	public FoodQuiz(QuizDataSource assets)
	{
		this.assets = assets;
	}

	private void loadData()
	{
		// Each group's items get their category word as default text, which is used when a line
		// has no third column.
		List fruits = DataParser.parseAnswers(assets.readResource("food_fruit.txt"), "fruit", QuizItem.ValueKind.FOOD);
		LOGGER.info("parsed food_fruit data with "+fruits.size()+" answers");
		List vegetables = DataParser.parseAnswers(assets.readResource("food_vegetables.txt"), "vegetable", QuizItem.ValueKind.FOOD);
		LOGGER.info("parsed food_vegetables data with "+vegetables.size()+" answers");
		List herbs = DataParser.parseAnswers(assets.readResource("food_herbs.txt"), "herb/spice", QuizItem.ValueKind.FOOD);
		LOGGER.info("parsed food_herbs data with "+herbs.size()+" answers");
		generalQuestions = DataParser.parseRounds(assets.readResource("food_general.csv"), QuizItem.ValueKind.FOOD);
		LOGGER.info("parsed food_general data with "+generalQuestions.size()+" questions");
		// Group order is fruit, vegetables, herbs, and each entry is itself a list of QuizItems.
		groups = new ArrayList();
		groups.add(fruits);
		groups.add(vegetables);
		groups.add(herbs);
	}
	
	@Override
	public void release()
	{
		groups = null;
		generalQuestions = null;
	}

	@Override
	public String getName()
	{
		return "food";
	}

	@Override
	public String getCode()
	{
		return "Food & Drink";
	}
	
	@Override
	public String getLabel()
	{
		return "1.14";
	}
	
	@Override
	public Question drawQuestion()
	{
		// select question type
		if(Math.random()<0.5)
			return createOddOneOut();
		else
			return createGeneralQuestion();
	}

	public Question createOddOneOut()
	{
		// lazy data load
		if(groups==null)
			loadData();

		// pick group
		int mainIndex, oddIndex;
		// Drawing until the indices differ makes the odd item come from a different group than the
		// other three.
		do
		{
			mainIndex = (int) (Math.random()*groups.size());
			oddIndex = (int) (Math.random()*groups.size());
		}
		while(mainIndex==oddIndex);
		List mainGroup = (List)groups.get(mainIndex);
		List oddGroup = (List)groups.get(oddIndex);
		
		// pick choices
		List choices = ChoiceUtils.pickSpacedRatio(mainGroup, 3, 0.0f);
		// add answer
		QuizItem ans = ChoiceUtils.pickRandom(oddGroup);
		// Three items from the main group plus one from the odd group make four choices, and
		// shuffling hides the answer's slot, which the loop below finds again by identity.
		choices.add(ans);
		Collections.shuffle(choices);

		// find answer index
		int answerIndex = 0;
		for(int k=0 ; k<choices.size() ; k+=1)
			if(choices.get(k)==ans)
				answerIndex = k;

		// make question
		String text;
		if(Math.random()<0.5)
		{
			text = "Which of these foods is the odd one out?";
		}
		else
		{
			// The text names the odd group's category from its first item. ans is reused only for
			// this text, and answerIndex is already fixed.
			ans = (QuizItem) oddGroup.get(0);
			text = "Which of these foods is thought of as a "+ans.formatValue()+"?";
		}
		// return question
		return new Question(text, null, choices, answerIndex);
	}

	public Question createGeneralQuestion()
	{
		// lazy data load
		if(generalQuestions==null)
			loadData();

		// choose question from bank
		if(generalQuestions.size()<1)
			return null;
		// questionIndex is reused at the end to drop this round, which stays valid because only
		// the round's own choice list changes in between.
		int questionIndex = (int) (Math.random()*generalQuestions.size());
		Question q = (Question) generalQuestions.get(questionIndex);
		
		// only correct item at index 0
		QuizItem item = (QuizItem)q.getChoices().get(0);
		
		// shuffle answer
		Collections.shuffle(q.getChoices());

		// drop unnecessary answers
		final int to_count = 4;
		// Random non-answer choices are removed until four remain, so a round with six choices
		// loses two, and a pick that lands on the answer simply tries again. Rounds with four or
		// fewer choices are kept whole.
		while(q.getChoices().size()>to_count)
		{
			int index = (int) (Math.random()*q.getChoices().size());
			if(q.getChoices().get(index)!=item)
				q.getChoices().remove(index);
		}
		
		// arrange correct answer
		for(int i=0 ; i<q.getChoices().size() ; i+=1)
			if(q.getChoices().get(i)==item)
				q.setCorrectIndex(i);
		
		// remove already used the question
		generalQuestions.remove(questionIndex);
		return q;
	}
	
}
