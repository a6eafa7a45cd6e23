package beldetia.util;

/**
 *	Command line argument helper class.
 * 
 *	This class advises commands and parameters, ignores unknown commands and parameters and
 *	does not care whether command is passed without any parameters, or with the exact number
 *	of parameters, or with extra parameters. Extra parameters being formatted as -x (short form)
 *	or as --xxxxx (long form) are interpreted as commands. Other strings being interpreted as parameters.
 *
 *	Extra parameters passed without a command is not interpreted as commands.
 */
public class CmdLine
{
	public class CmdLineException extends RuntimeException
	{
		private static final long serialVersionUID = -895875464082822299L;

		public CmdLineException()
		{
			super("An error occurred in CmdLine");
		}

		public CmdLineException(String msg)
		{
			super(msg);
		}
	}

	/**
	 * paramCount holds the state of each argument: -1 means untaken, 0 means taken as a value or a
	 * flag with no parameters, and a positive number is how many parameters a flag consumed.
	 */
	private String args[] = null;
	private int paramCount[] = null;
	/**
	 * blockBegin and blockEnd form a stack of half-open ranges [begin, end) indexed by
	 * lockPointer; entry 0 always covers the whole argument list.
	 */
	private int blockBegin[] = null;
	private int blockEnd[] = null;
	/**
	 * Only five levels fit, so more than four nested lockDynamicBlock calls without unlocking
	 * overflow the arrays.
	 */
	private int lockPointer = 0;

	/**
	 * CmdLine constructor. Pass <code>args</code> of <code>main</code> method
	 * @param args command line parameter passed in
	 */
	public CmdLine(String[] args)
	{
		this.args = args;
		paramCount = new int[args.length];

		for (int i = 0; i <  args.length; i++)
		{
			// Every argument starts untaken, so each search sees it until some getter or find
			// marks it.
			paramCount[i] = -1;
		}

		blockBegin = new int[5];
		blockEnd = new int[5];

		blockBegin[lockPointer] = 0;
		blockEnd[lockPointer] = args.length;
	}

	/**
	 * Check for empty command line. Be sure to advise some commands.
	 * @return true if no command line parameter was passed, false otherwise
	 */
	public boolean isEmpty()
	{
		return args.length == 0;
	}

	/**
	 * Advise enclosed dynamic block containing all commands and parameters belonging to
	 * <code>shortForm</code> or <code>longForm</code> parameter. The block lasts until the
	 * next occurrence of the same flag or the end of the enclosing block.
	 *
	 * @param shortForm short form of command
	 * @param longForm long form of command
	 * @return true if dynamic block found, otherwise false
	 */
	public boolean lockDynamicBlock(char shortForm, String longForm)
	{
		int first = findFirst(shortForm, longForm);

		if (first != -1)
		{
			int next = findBehind(shortForm, longForm, first + 1);

			// Pushes a new block; the flag itself is inside it, so searches within the block still
			// meet this flag unless it is taken first.
			blockBegin[++ lockPointer] = first;
			// With no later occurrence, the block runs to the end of the enclosing block, so
			// nesting never widens the range.
			blockEnd[lockPointer] = next != -1 ? next : blockEnd[lockPointer - 1];
		}

		return first != -1;
	}

	/**
	 * Close dynamic block
	 */
	public void unlockDynamicBlock()
	{
		// No bound check: unlocking more often than locking drives lockPointer below zero, and the
		// next search throws ArrayIndexOutOfBoundsException.
		lockPointer --;
	}

	/**
	 * Get parameter interpreted as file name and flag it as taken
	 * @param pos advised position of <code>args</code> of <code>main</code> method
	 * @return string has got from <code>position</code> position
	 */
	public String getFileName(int pos) throws CmdLineException
	{
		// Only the upper bound is checked; a negative pos fails on the array access instead of
		// throwing CmdLineException.
		if (pos >= args.length) throw new CmdLineException("Position out of range");

		// A flag (an argument starting with '-') is never returned as a file name and stays
		// untaken.
		if(!isParam(pos)) return null;

		paramCount[pos] = 0;

		return args[pos];
	}

	/**
	 * Get parameter interpreted as command and flag it as taken
	 * @param pos advised position of <code>args</code> of <code>main</code> method
	 * @return string has got from <code>position</code> position
	 */
	public String getCommand(int pos) throws CmdLineException
	{
		if (pos >= args.length) throw new CmdLineException("Position out of range");

		if(!isParam(pos)) return null;

		int pc;

		// Counts the run of non-flag arguments directly after pos, for example "sub a b -x" at pos
		// 0 gives 2; those arguments are not marked taken.
		for (pc = 0; pos + pc + 1 < args.length && isParam(pos + pc  + 1); pc ++);

		paramCount[pos] = pc;

		return args[pos];
	}

	/**
	 * Get parameter interpreted as string and flag it as taken
	 * @param pos advised position of <code>args</code> of <code>main</code> method
	 * @return string has got from <code>position</code> position
	 */
	public String getString(int pos) throws CmdLineException
	{
		if (pos >= args.length) throw new CmdLineException("Position out of range");

		// Unlike getFileName, this takes the argument even when it looks like a flag.
		paramCount[pos] = 0;

		return args[pos];
	}

	/**
	 * Get parameter interpreted as integer and flag it as taken
	 * @param pos advised position of <code>args</code> of <code>main</code> method
	 * @return integer has got from <code>position</code> position
	 */
	public int getInt(int pos) throws CmdLineException
	{
		if (pos >= args.length) throw new CmdLineException("Position out of range");

		// The argument is marked taken before parsing, so it stays taken even when the value is
		// not an integer.
		paramCount[pos] = 0;

		try
		{
			return Integer.parseInt(args[pos]);
		}
		catch (NumberFormatException nfe)
		{
			// The message uses 1-based argument numbers, so pos 0 is reported as argument 1.
			throw new CmdLineException("Incorrect value " + args[pos] + " in argument " + (pos + 1) + ", should be integer");
		}
	}

	/**
	 * Get parameter interpreted as double and flag it as taken
	 * @param pos advised position of <code>args</code> of <code>main</code> method
	 * @return double value has got from <code>position</code> position
	 */
	public double getDouble(int pos) throws CmdLineException
	{
		if (pos >= args.length) throw new CmdLineException("Position out of range");

		paramCount[pos] = 0;

		try
		{
			return Double.parseDouble(args[pos]);
		}
		catch (NumberFormatException nfe)
		{
			throw new CmdLineException("Incorrect value " + args[pos] + " in argument " + (pos + 1) + ", should be double");
		}
	}

	/**
	 * Get parameter interpreted as float and flag it as taken
	 * @param pos advised position of <code>args</code> of <code>main</code> method
	 * @return float value has got from <code>position</code> position
	 */
	public float getFloat(int pos) throws CmdLineException
	{
		if (pos >= args.length) throw new CmdLineException("Position out of range");

		paramCount[pos] = 0;

		try
		{
			return Float.parseFloat(args[pos]);
		}
		catch (NumberFormatException nfe)
		{
			throw new CmdLineException("Incorrect value " + args[pos] + " in argument " + (pos + 1) + ", should be float");
		}
	}

	/**
	 * Get value of a named parameter. This function discovers and consumes unconsumed parameter identified by <code>shortForm</code>
	 * or <code>longForm</code>.
	 *
	 * @param shortForm short format
	 * @param longForm long format
	 * @return value of parameter
	 */
	public String getParamString(char shortForm, String longForm)
	{
		// Only a flag followed by exactly one parameter matches; the flag and its value are both
		// marked taken.
		int p = find(shortForm, longForm, 1, 1);

		if (p == -1)
		{
			return null;
		}

		return args[p + 1];
	}

	/**
	 * Get the first unused argument and flag it as taken
	 * @return the first unused argument, or null if there is none
	 */
	public String getUnused()
	{
		// This resets to the outermost block, so any open dynamic blocks are dropped and later
		// searches cover all arguments.
		lockPointer = 0;

		for (int i = blockBegin[lockPointer]; i < blockEnd[lockPointer]; i++)
		{
			if (paramCount[i] == -1)
			{
				paramCount[i] = 0;
				return args[i];
			}
		}

		return null;
	}

	/**
	 * Count untaken occurrences of a flag inside active dynamic block
	 * @param shortForm short form of flag
	 * @param longForm long form of parameter
	 * @return number of times <code>flag</code> found
	 */
	public int countFlag(char shortForm, String longForm)
	{
		int pos,counter = 0;

		pos = findFirst(shortForm, longForm);

		while (pos != -1)
		{
			counter++;

			// Searching resumes after the current match, so each untaken occurrence within the
			// active block is counted once.
			pos = findBehind(shortForm, longForm, pos + 1);
		}

		return counter;
	}

	/**
	 * Get number of parameters belongs to the given position
	 * @param pos advised position of <code>args</code> of <code>main</code> method
	 * @return number of parameters at <code>position</code> position, -1 if not taken
	 */
	public int getParamCount(int pos)
	{
		if (pos >= args.length) throw new CmdLineException("Position out of range");

		return paramCount[pos];
	}


	/**
	 * Discover flag inside current dynamic block. If flag found declare it as taken
	 * @param shortForm short form of flag
	 * @param longForm long form of parameter
	 * @return position(s) of <code>flag</code> in <code>args[]</code> array of <code>main</code> method
	 */
	public int find(char shortForm, String longForm)
	{
		int pos = findFirst(shortForm, longForm);

		if (pos != -1)
		{
			paramCount[pos] = 0;
		}

		return pos;
	}

	/**
	 * Discover flag inside current dynamic block. If flag found declare it as taken
	 * @param shortForm short form of flag
	 * @param longForm long form of parameter
	 * @param minParamCount minimum number of expected parameters
	 * @param maxParamCount maximum number of expected parameters (pass -1 to leave hand off)
	 * @return position(s) of <code>flag</code> in <code>args[]</code> array of <code>main</code> method
	 */
	public int find(char shortForm, String longForm, int minParamCount, int maxParamCount)
	{
		// -1 means no upper limit; args.length is enough because a flag can never have more
		// parameters than that.
		if (maxParamCount == -1) maxParamCount = args.length;

		int pos = findFirst(shortForm, longForm);

		while (pos != -1)
		{
			int pc;

			// Parameter counting stops at the next flag or the end of args, not at the block end,
			// so parameters can run past a dynamic block.
			for (pc = 0; pc < maxParamCount && isParam(pos + 1 + pc); pc ++);

			// An occurrence with too few parameters is skipped and the next one is tried, so the
			// first occurrence that fits wins.
			if (minParamCount <= pc && pc <= maxParamCount)
			{
				paramCount[pos] = pc;
				// The parameters are marked taken so later getUnused or find calls skip them.
				for (int pi = 0; pi < pc; pi++) paramCount[pos + 1 + pi] = 0;

				break;
			}

			pos = findBehind(shortForm, longForm, pos + 1);
		}

		return pos;
	}

	/**
	 * Discover flag inside current dynamic block. If flag found declare it as taken
	 * @param shortForm short form of flag
	 * @param longForm long form of parameter
	 * @param paramCount exact number of expected parameters
	 * @return position(s) of <code>flag</code> in <code>args[]</code> array of <code>main</code> method
	 */
	public int find(char shortForm, String longForm, int paramCount)
	{
		return find(shortForm, longForm, paramCount, paramCount);
	}

	/**
	 * Discover flag inside current dynamic block.
	 * @param shortForm short form of flag
	 * @param longForm long form of parameter
	 * @return true if <code>flag</code> found otherwise false
	 */
	public boolean exists(char shortForm, String longForm)
	{
		return findFirst(shortForm, longForm) != -1;
	}

	/**
	 * Check a flag being equal with flag given in <code>postition</code> argument.
	 * @param pos position in <code>args</code>
	 * @param shortForm short form of flag
	 * @param longForm long form of parameter
	 * @return true if <code>flag</code> at advised <code>position</code> is equal
	 */
	public boolean flagEqual(int pos, char shortForm, String longForm)
	{
		if (pos >= args.length) throw new CmdLineException("Position out of range");
		// An empty argument throws StringIndexOutOfBoundsException on charAt(0) before the length
		// test runs.
		if (args[pos].charAt(0) != '-' || args[pos].length() < 2) return false;
		// The short form matches only alone, so "-ab" is not read as "-a" plus "-b".
		if (args[pos].charAt(1) == shortForm && args[pos].length() == 2) return true;

		// Length equality plus regionMatches requires an exact match, so "--out" does not match a
		// longForm of "output".
		if (args[pos].charAt(1) == '-' && args[pos].length() == longForm.length() + 2 && args[pos].regionMatches(2, longForm, 0, longForm.length())) return true;

		return false;
	}

	private boolean isParam(int pos)
	{
		if (pos >= args.length) return false;

		// An argument is a parameter only when it does not start with '-', so negative numbers
		// count as flags here.
		return args[pos].charAt(0) != '-';
	}

	private int findFirst(char shortForm, String longForm)
	{
		for (int i = blockBegin[lockPointer]; i < blockEnd[lockPointer]; i++)
		{
			// Already-taken arguments are skipped, so a consumed flag is never found again.
			if (paramCount[i] == -1 && flagEqual(i, shortForm, longForm))
			{
				return i;
			}
		}

		return -1;
	}

	private int findBehind(char shortForm, String longForm, int behind)
	{
		// The caller supplies the lower bound, which may lie before blockBegin.
		for (int i = behind; i < blockEnd[lockPointer]; i++)
		{
			if (paramCount[i] == -1 && flagEqual(i, shortForm, longForm))
			{
				return i;
			}
		}

		return -1;
	}
}
