package app.quiz.render;

import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class TextWrapUtils {
	
	/**
	 * The last character also counts as a break point, so the final word gets measured. When text
	 * from the line start passes width, the line ends before the current word, and that word's
	 * leading space opens the next line. Empty or whitespace-only text gives an empty array.
	 */
	public static String[] splitIntoLines( String text, Paint paint, int width )
	{
		List lines = new ArrayList();
		int lastLineStart = 0;
		int lastWordStart = 0;
		for( int i = 0; i < text.length(); i++ )
		{
			if( Character.isWhitespace( text.charAt( i ) ) || i == text.length() - 1 )
			{
				// A last character that is not a space is measured too. A line holding one word is
				// never ended before that word, so no empty line is added.
				int end = Character.isWhitespace( text.charAt( i ) ) ? i : i + 1;
				if( lastWordStart > lastLineStart && paint.measureText( text, lastLineStart, end ) > width )
				{
					lines.add( text.substring( lastLineStart, lastWordStart ) );
					lastLineStart = lastWordStart;
				}
				lastWordStart = i;
			}
		}
		String last = text.substring(lastLineStart,text.length());
		if(last.trim().length()>0){
			lines.add(last);
		}
		
		return (String[]) lines.toArray(new String[lines.size()]);
	}
	
	/**
	 * Changes the caller's Paint: its text size stays shrunk afterwards. Eleven shrinks of 7/8
	 * leave about 0.23 of the starting size.
	 */
	public static String[] fitTextLines( String text, Paint paint, int width, int limit )
	{
		int shrinkCount = 0;
		boolean shrinking = true;
		String[] lines = null;
		// shrink the text size until the lines fit the limit, giving up after 11 shrinks
		while(shrinking){ 
            lines = splitIntoLines(text,paint,width);
            if(lines.length>limit){
            	paint.setTextSize(paint.getTextSize()*7/8);
            	shrinkCount++;
            	if(shrinkCount>10)
            		shrinking = false;
            }else{
            	shrinking = false;
            }
		}
		Log.d("WordUtils", "Split '"+text+"' into "+lines.length+" after "+shrinkCount+" loops");
		return lines;
	}
}
