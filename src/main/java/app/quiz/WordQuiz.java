/*
 * Makes three-choice word questions from a list parsed on the first draw: the lowest- or
 * highest-valued of three words, or which string is an anagram of a word. Anagram choices come
 * from shuffling letters, and each wrong choice is first changed by one letter so its letters no
 * longer match.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class WordQuiz implements Category
{
	private static final Logger LOGGER = Logger.getLogger(WordQuiz.class.getName());
	private List words;
	private QuizDataSource assets;

	public WordQuiz(QuizDataSource assets)
	{
		this.assets = assets;
	}

	private void loadWords()
	{
		words = DataParser.parseAnswers(assets.readResource("words.txt"), null, null);
		LOGGER.info("parsed words with "+words.size()+" answers");
	}

	// replaces one letter at a random position with a different random letter
	private String mutateWord(String name)
	{
		// For example, "garden" with position 2 and letter 'x' gives "gaxden"; the loop redraws
		// any letter equal to the current one, so the word always changes.
		int position = (int) (Math.random()*name.length());
		char c;
		do 
		{
			c = (char) ((int) (Math.random()*26) +'a');
		} 
		while(name.charAt(position)==c);
		return name.substring(0, position)+c+name.substring(position+1);
	}

	private List pickWords(int count)
	{
		// For count 3 this asks for 6 words, shuffles them, and drops from the end until 3 remain;
		// the do-while always removes at least one.
		List picked = ChoiceUtils.pickRandomSubset(this.words, count*2);
		Collections.shuffle(picked);
		do
			picked.remove(picked.size()-1);
		while(picked.size()>count);
		return picked;
	}

	@Override
	public void release()
	{
		words = null;
	}

	@Override
	public String getName()
	{
		return "words";
	}

	@Override
	public String getCode()
	{
		return "Words";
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
		if(words==null)
			loadWords();

		List choices=null;
		int answer=0;
		String text=null;
		
		int questionType = (int) (Math.random()*3);
		
		switch(questionType)
		{
			case 0:
				choices = pickWords(3);
				answer = ChoiceUtils.indexOfMinValue(choices);
				text = "Which of these words is first alphabetically?";
				break;
				
			case 1:
				choices = pickWords(3);
				answer = ChoiceUtils.indexOfMaxValue(choices);
				text = "Which of these words is last alphabetically?";
				break;
				
			case 2:
			{
				// pick word
				String mainWord;
				do
				{
					mainWord = ChoiceUtils.pickRandom(words).getName();
				}
				while(mainWord.length() < 6);
				choices = new ArrayList();
				for (int k = 0; k < 2; k++) 
				{
					// Replacing one letter changes the letter counts, so a shuffled mutant cannot
					// be an anagram of mainWord.
					String mutated = mutateWord(mainWord);
					String shuffled = shuffleLetters(mutated);
					choices.add(new QuizItem(shuffled));
				}
				QuizItem right = new QuizItem(shuffleLetters(mainWord));
				// answer is 0, 1 or 2 and the list already holds two wrong choices, so the
				// inserted anagram lands at that slot.
				answer = (int) (Math.random()*3);
				choices.add(answer, right);
				text = "Which of these is an anagram of "+mainWord+"?";
			}
		}
		return new Question(text, null, choices, answer);
	}
	
	public String shuffleLetters(String s)
	{
		List letters = new ArrayList();
		for(char c : s.toCharArray())
			letters.add(c);
		StringBuilder sb = new StringBuilder(s.length());
		while(letters.size()!=0)
			sb.append(letters.remove((int)(Math.random()*letters.size())));
		return sb.toString();
	}

}
