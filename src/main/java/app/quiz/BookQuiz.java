/*
 * Builds three-choice questions from CSV rows, where column 0 is shown as the author and column 1
 * as the title. The rows are parsed on the first draw and kept until release() drops them, so the
 * next draw parses them again. Each draw picks a question row and then asks either for the title
 * by that author or for the author of that title, filling two distractors from other random rows.
 */
package app.quiz;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class BookQuiz implements Category
{
	private static final Logger LOGGER = Logger.getLogger(BookQuiz.class.getName());
	private List books;
	private QuizDataSource assets;

	public BookQuiz(QuizDataSource assets)
	{
		this.assets = assets;
	}

	private void loadBooks()
	{
		books = DataParser.parseRows(assets.readResource("books.csv"));
		LOGGER.info("parsed books data with "+books.size()+" items");
	}
	
	@Override
	public void release()
	{
		books = null;
	}

	@Override
	public String getName()
	{
		return "books";
	}

	@Override
	public String getCode()
	{
		return "Books";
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
		if(books==null)
			loadBooks();

		String[] book = ChoiceUtils.pickRandomArray(books);
		
		// A value of 0 asks for a title and 1 asks for an author, each with probability one half.
		int questionType = (int) (Math.random()*2);
		
		List choices = new ArrayList();
		int correct_index = -1;
		String text;
		if(questionType==0)
		{
			do
			{
				String[] row = ChoiceUtils.pickRandomArray(books);
				// prepare
				QuizItem ans = new QuizItem(row[1]);
				// forbid answers already present, or sharing author or title with the question
				boolean duplicate = ChoiceUtils.findByName(choices, ans.getName())!=null;
				// Rejecting rows that share either column with the question keeps a distractor
				// from also being a right answer, such as a second title by the same author.
				boolean forbidden = book[0].equals(row[0]) || book[1].equals(row[1]);
				if(forbidden)
					LOGGER.info("answer forbidden: "+book[0]+" - "+ans.getName());
				if(!duplicate && !forbidden)
					choices.add(ans);
			}
			while(choices.size()<2);
			// add correct answer
			correct_index = (int) (Math.random()*3);
			// correct_index is 0, 1 or 2 and the list already holds two distractors, so inserting
			// there gives three choices with the answer at that slot; for example, 2 appends it
			// last.
			QuizItem correct = new QuizItem(book[1]);
			choices.add(correct_index, correct);
			// make question
			text  = "Which of these books was written by "+book[0]+"?";					
		}
		else
		{
			do
			{
				String[] row = ChoiceUtils.pickRandomArray(books);
				// prepare
				QuizItem ans = new QuizItem(row[0]);
				// forbid answers already present, or sharing author or title with the question
				boolean duplicate = ChoiceUtils.findByName(choices, ans.getName())!=null;
				boolean forbidden = book[0].equals(row[0]) || book[1].equals(row[1]);
				if(forbidden)
					LOGGER.info("answer forbidden: "+book[1]+" - "+ans.getName());
				if(!duplicate && !forbidden)
					choices.add(ans);
			}
			while(choices.size()<2);
			// add correct answer
			correct_index = (int) (Math.random()*3);
			QuizItem correct = new QuizItem(book[0]);
			choices.add(correct_index, correct);
			// make question
			text  = "Which of these authors wrote '"+book[1]+"'?";					
		}
		return new Question(text, null, choices, correct_index);
	}
	
}
