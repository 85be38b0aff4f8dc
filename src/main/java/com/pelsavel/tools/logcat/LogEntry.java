package com.pelsavel.tools.logcat;

/**
 * One logcat line with its level.
 */
public class LogEntry
{
	private String mText;
	private Level mLevel;

	public LogEntry(String text, Level level)
	{
		mText = text;
		mLevel = level;
	}

	public String getText()
	{
		return mText;
	}

	public Level getLevel()
	{
		return mLevel;
	}

	/**
	 * The line itself, as shared or copied from the list.
	 */
	@Override
	public String toString()
	{
		return mText;
	}
}
