package app.quiz;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class FlagQuiz implements Category
{
	private static final Logger LOGGER = Logger.getLogger(FlagQuiz.class.getName());
	private List flags;
	private QuizDataSource assets;
	private boolean check;

	public FlagQuiz(QuizDataSource assets, boolean check)
	{
		this.assets = assets;
		this.check = check;
		if(check)
			checkFlags();
	}

	/**
	 * Loads the flags and drops each entry whose image resource is missing, so later draws point
	 * at existing images. Runs only when the constructor is asked to check, then on each reload.
	 */
	private void checkFlags()
	{
		LOGGER.info("CHECK BEGIN: "+getName());
		// lazy data load
		if(flags==null)
			loadFlags();

		// drop entries without a flag image
		for(Iterator it=flags.iterator() ; it.hasNext() ; )
		{
			QuizItem item = (QuizItem) it.next();
			String name = item.getText();
			// Image names are "flag_" plus the lowercased text column, e.g. France gives
			// flag_france.
			String ref = "flag_"+name.toLowerCase();
			if(!assets.hasResource(ref))
			{
				LOGGER.warning("Missing flag image for country "+name);
				it.remove();
			}
		}
		LOGGER.info("CHECK COMPLETE: "+getName());
	}
	
	private void loadFlags()
	{
		flags = DataParser.parseAnswers(assets.readResource("flags.csv"), "flags", QuizItem.ValueKind.FLAG);
		LOGGER.info("parsed "+getCode()+" data with "+flags.size()+" answers");
	}
	
	@Override
	public void release()
	{
		flags = null;
	}

	@Override
	public String getName()
	{
		return "flags";
	}

	@Override
	public String getCode()
	{
		return "Flags";
	}
	
	@Override
	public String getLabel()
	{
		return "";
	}
	
	@Override
	public Question drawQuestion()
	{
		// lazy data load, checked again after a release when the constructor checked
		if(flags==null)
		{
			if(check)
				checkFlags();
			else
				loadFlags();
		}

		// pick four distinct flags whose values are at least 20% apart
		List choices = ChoiceUtils.pickSpacedRatio(flags, 4, 0.2f);
		// A null pick ends the draw with no question.
		if(choices==null)
			return null;

		// pick element
		int index = (int) (Math.random()*(choices.size()));

		// prepare image ref
		QuizItem ans = (QuizItem) choices.get(index);
		String ref = "flag_"+ans.getText().toLowerCase();
		
		// enforce not repeat
		flags.remove(choices.get(index));
		
		// build question
		String text = "Which flag? ";
		// The answer was removed from flags so it is not asked again, but it stays among this
		// question's choices.
		return new Question(text, ref, choices, index);
	}
	
}
