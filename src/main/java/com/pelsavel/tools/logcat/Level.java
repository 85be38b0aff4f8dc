package com.pelsavel.tools.logcat;

/**
 * Log priorities in rising order, named by the letter logcat prints, so valueOf("W") gives W and
 * ordinal() can be compared to filter by the lowest wanted level.
 */
public enum Level
{
	V, D, I, W, E, F
}
