package com.pelsavel.tools;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Syntax highlighting for the editor. The text keeps its length: only spaces are swapped for
 * non-breaking spaces (char 160), which the editor counts as indent and turns back into spaces on
 * save. The colours are dark, for the light background of a plain EditText.
 */
public class HLUtil
{
	public static final int TYPE_JAVA = 0;
	public static final int TYPE_XML = 1;

	private static final int COLOR_KEYWORD = 0xFF7F0055;
	private static final int COLOR_STRING = 0xFF2A00FF;
	private static final int COLOR_COMMENT = 0xFF3F7F5F;
	private static final int COLOR_NUMBER = 0xFF8A5A00;
	private static final int COLOR_TAG = 0xFF3F7F7F;
	private static final int COLOR_ATTR = 0xFF7F007F;
	private static final int COLOR_ERR_LINE = 0xFFFF8080;

	/**
	 * Comments and literals in one pass, so a quote inside a comment or "//" inside a string is
	 * taken as part of whichever began first. An unclosed block comment runs to the end.
	 */
	private static final Pattern JAVA_BLOCKS = Pattern.compile(
			"//[^\n]*|/\\*.*?(?:\\*/|\\z)|\"(?:[^\"\\\\\n]+|\\\\.)*+\"?|'(?:[^'\\\\\n]+|\\\\.)*+'?",
			Pattern.DOTALL);

	private static final Pattern JAVA_KEYWORDS = Pattern.compile("\\b(?:"
			+ "abstract|assert|boolean|break|byte|case|catch|char|class|const|continue|default|do|"
			+ "double|else|enum|extends|final|finally|float|for|goto|if|implements|import|"
			+ "instanceof|int|interface|long|native|new|package|private|protected|public|return|"
			+ "short|static|strictfp|super|switch|synchronized|this|throw|throws|transient|try|"
			+ "void|volatile|while|true|false|null)\\b");

	private static final Pattern JAVA_NUMBERS = Pattern.compile(
			"\\b(?:0[xX][0-9a-fA-F]+[lL]?|\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?[lLfFdD]?)\\b");

	private static final Pattern XML_COMMENTS = Pattern.compile("<!--.*?(?:-->|\\z)", Pattern.DOTALL);

	/**
	 * A whole tag, from "<" with its name to the closing ">" if there is one. Quoted values may
	 * hold ">".
	 */
	private static final Pattern XML_TAGS = Pattern.compile(
			"(</?[?!]?[\\w:.\\-]+)((?:\"[^\"]*\"|'[^']*'|[^<>\"']+)*+)(>)?");

	private static final Pattern XML_ATTRS = Pattern.compile(
			"([\\w:.\\-]+)\\s*(=)\\s*(\"[^\"]*\"?|'[^']*'?)");

	/**
	 * Highlights the text for the editor.
	 * 
	 * @param type
	 *            TYPE_JAVA (0) or TYPE_XML (1); other values give no colours
	 * @param text
	 *            source text with plain spaces
	 * @param errLine
	 *            1-based line to mark as an error, or 0 for none
	 * @return text of the same length, spaces replaced by char 160, with colour spans
	 */
	public static Spannable highlightText(int type, String text, int errLine)
	{
		SpannableString ss = new SpannableString(text.replace(' ', '\u00A0'));

		if (type == TYPE_JAVA) highlightJava(ss, text);
		else if (type == TYPE_XML) highlightXml(ss, text);

		if (errLine > 0) markLine(ss, text, errLine);
		return ss;
	}

	private static void highlightJava(SpannableString ss, String text)
	{
		// Keywords and numbers are skipped inside comments and literals.
		boolean[] taken = new boolean[text.length()];

		Matcher m = JAVA_BLOCKS.matcher(text);
		while (m.find())
		{
			char c = text.charAt(m.start());
			color(ss, c == '/' ? COLOR_COMMENT : COLOR_STRING, m.start(), m.end());
			for (int i = m.start(); i < m.end(); i++) taken[i] = true;
		}

		colorFree(ss, JAVA_KEYWORDS.matcher(text), COLOR_KEYWORD, taken);
		colorFree(ss, JAVA_NUMBERS.matcher(text), COLOR_NUMBER, taken);
	}

	private static void highlightXml(SpannableString ss, String text)
	{
		boolean[] taken = new boolean[text.length()];

		Matcher m = XML_COMMENTS.matcher(text);
		while (m.find())
		{
			color(ss, COLOR_COMMENT, m.start(), m.end());
			for (int i = m.start(); i < m.end(); i++) taken[i] = true;
		}

		m = XML_TAGS.matcher(text);
		Matcher am = XML_ATTRS.matcher(text);
		while (m.find())
		{
			if (taken[m.start()]) continue;

			color(ss, COLOR_TAG, m.start(1), m.end(1));
			if (m.group(3) != null)
			{
				// The "/" of "/>" or "?" of "?>" is part of the attribute run, so it is added here.
				int end = m.start(3);
				char prev = text.charAt(end - 1);
				color(ss, COLOR_TAG, prev == '/' || prev == '?' ? end - 1 : end, m.end(3));
			}

			// Attributes are only looked for between the tag name and its end.
			am.region(m.start(2), m.end(2));
			while (am.find())
			{
				color(ss, COLOR_ATTR, am.start(1), am.end(1));
				color(ss, COLOR_STRING, am.start(3), am.end(3));
			}
		}
	}

	/**
	 * Colours each match that does not start inside a comment or literal.
	 */
	private static void colorFree(SpannableString ss, Matcher m, int color, boolean[] taken)
	{
		while (m.find())
			if (!taken[m.start()]) color(ss, color, m.start(), m.end());
	}

	private static void color(SpannableString ss, int color, int start, int end)
	{
		if (end > start)
			ss.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Puts a background on the given 1-based line, without its line break. A line past the end of
	 * the text is ignored.
	 */
	private static void markLine(SpannableString ss, String text, int line)
	{
		int start = 0;
		for (int i = 1; i < line; i++)
		{
			start = text.indexOf('\n', start) + 1;
			if (start == 0) return;
		}
		int end = text.indexOf('\n', start);
		if (end < 0) end = text.length();
		// An empty line gets the span over its line break, so the mark can still be seen.
		if (end == start && end < text.length()) end++;
		if (end > start)
			ss.setSpan(new BackgroundColorSpan(COLOR_ERR_LINE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
