/*
 * Turns CSV bytes into quiz data in three shapes: QuizItem answers, Question rounds, or raw String
 * arrays. Each public method decodes the bytes as ISO-8859-1, reads rows until readRow returns
 * null, and closes the reader in finally. Any exception is logged and the list built so far is
 * returned, so a bad row ends the parse but keeps the earlier rows.
 */
package app.quiz;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import l2.CsvReader;

public abstract class DataParser
{
	private static final Logger LOGGER = Logger.getLogger(DataParser.class.getName());
	
	public static List parseAnswers(byte[] data, String defaultText, QuizItem.ValueKind type)
	{
		List list = new ArrayList();
		try
		{
			CsvReader reader = new CsvReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.ISO_8859_1));
			try 
			{
				while(true)
				{
					String[] row = reader.readRow();
					if(row==null)
						break;
					// The default value passed is the count of items already kept, so a row with a
					// blank value gets its ordinal position; the third kept row gets 2.
					QuizItem item = parseAnswer(row, list.size(), defaultText, type);
					if(item==null)
						continue;
					list.add(item);
				}
			}
			finally 
			{
				reader.close();
			}
		}
		catch(Exception e)
		{
			LOGGER.warning("Error: cannot parse file: "+e);
		}
		return list;
	}
	
	private static QuizItem parseAnswer(String[] row, int defaultValue, String defaultText, QuizItem.ValueKind type)
	{
		if(row.length<1)
		{
			LOGGER.warning("Invalid line: "+row);
			return null;
		}
		// name
		String name = row[0].trim();
		// value
		int value = -1;
		if(row.length>=2 && row[1].trim().length()>0)
			value = Integer.parseInt(row[1].trim());
		else
			value = defaultValue;
		// text	
		String text = null;
		if(row.length>=3)
			text = row[2].trim();
		else
			text = defaultText;
		return new QuizItem(name, value, text, type);
	}
	
	public static List parseRounds(byte[] data, QuizItem.ValueKind type)
	{
		List list = new ArrayList();
		try
		{
			CsvReader reader = new CsvReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.ISO_8859_1));
			try 
			{
				while(true)
				{
					String[] row = reader.readRow();
					if(row==null)
						break;
					Question question = parseRound(row, type);
					if(question==null)
						continue;
					list.add(question);
				}
			}
			finally 
			{
				reader.close();
			}
		}
		catch(Exception e)
		{
			LOGGER.warning("Error: cannot parse file: "+e);
		}
		return list;
	}
	
	/**
	 * Column 0 is the question text and each non-blank later cell is a choice, so the first filled
	 * choice column becomes the correct answer at index 0. YEAR cells become unnamed items valued
	 * by the parsed year, while other kinds keep the cell as the name with value 0.
	 */
	private static Question parseRound(String[] row, QuizItem.ValueKind type)
	{
		if(row.length<2)
		{
			LOGGER.warning("Invalid line: "+row);
			return null;
		}
		// question
		String question = row[0].trim();
		List choices = new ArrayList();
		for(int i=1 ; i<row.length ; i+=1)
		{
			String cell = row[i].trim();
			if(cell.length()>0)
			{
				QuizItem choice;
				if(type==QuizItem.ValueKind.YEAR)
				{
					int date = Integer.parseInt(cell);
					choice = new QuizItem(null, date, null, type);
				}
				else
				{
					choice = new QuizItem(cell, 0, null, type);
				}
				choices.add(choice);
			}
		}
		// answer index 0
		return new Question(question, null, choices, 0);
	}
	
	/**
	 * Rows are kept untrimmed and unchecked, so callers index their columns directly.
	 */
	public static List parseRows(byte[] data)
	{
		List list = new ArrayList();
		try
		{
			CsvReader reader = new CsvReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.ISO_8859_1));
			try 
			{
				while(true)
				{
					String[] row = reader.readRow();
					if(row==null)
						break;
					list.add(row);
				}
			}
			finally 
			{
				reader.close();
			}
		}
		catch(Exception e)
		{
			LOGGER.warning("Error: cannot parse file: "+e);
		}
		return list;
	}		
		
}
