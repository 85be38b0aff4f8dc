// Stand-in replacing dalvik-dx's com.android.dx.command.Main: main returns the exit code
// instead of calling System.exit. Only the "--dex" command is supported.
package com.android.dx.command;

import com.android.dx.command.dexer.DxContext;

import java.io.IOException;
import java.util.Arrays;

public class Main
{
	/**
	 * Runs "dx --dex [--flags...] files...". Returns the dexer's result code (0 on success) or 1
	 * for a usage error.
	 */
	public static int main(String[] args) throws IOException
	{
		if (args.length == 0 || !"--dex".equals(args[0]))
		{
			System.err.println("dx: only --dex is supported");
			return 1;
		}

		// Leading "--" arguments are flags, the rest are the input files.
		int i = 1;
		while (i < args.length && args[i].startsWith("--") && !args[i].equals("--")) i++;
		String[] flags = Arrays.copyOfRange(args, 1, i);
		if (i < args.length && args[i].equals("--")) i++;
		String[] files = Arrays.copyOfRange(args, i, args.length);

		DxContext context = new DxContext();
		com.android.dx.command.dexer.Main.Arguments arguments = new com.android.dx.command.dexer.Main.Arguments(context);
		try
		{
			arguments.parseFlags(flags);
		}
		catch (UsageException e)
		{
			System.err.println("dx: bad arguments: " + Arrays.toString(flags));
			return 1;
		}
		if (files.length == 0)
		{
			System.err.println("dx: no input files");
			return 1;
		}
		arguments.fileNames = files;
		arguments.makeOptionsObjects();

		return new com.android.dx.command.dexer.Main(context).runDx(arguments);
	}
}
