package se.obmevo.corbit.common.util;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Runtime checks of the program.
 */
public class CorbitUtil
{
	/**
	 * Prints the threads that are deadlocked (each with the lock it waits for, its owner and its
	 * stack) to the stream. Prints nothing when there are none.
	 *
	 * @return true when deadlocked threads were found
	 */
	public static boolean checkDeadlocks(PrintStream out)
	{
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		long[] rglID = bean.findDeadlockedThreads();
		
		if (rglID == null || rglID.length == 0) return false;
		
		out.println("Deadlock detected between " + rglID.length + " threads:");
		for (ThreadInfo info : bean.getThreadInfo(rglID, true, true))
		{
			if (info == null) continue;
			out.println("\"" + info.getThreadName() + "\" waits for " + info.getLockName() + " held by \"" + info.getLockOwnerName() + "\"");
			for (StackTraceElement el : info.getStackTrace()) out.println("\tat " + el);
		}
		return true;
	}
}
