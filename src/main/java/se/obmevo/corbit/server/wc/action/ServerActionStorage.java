/*
 * Binds the storage action model to the server's ServerAction interface, and its executeAction
 * throws an Error on every call. It also defines two public tables that pair size unit names with
 * their byte factors.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionStorageModel;
import se.obmevo.corbit.server.ServerAction;

public class ServerActionStorage extends ActionStorageModel implements ServerAction
{
	/**
	 * Version information
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * SIZES and SIZE_FACTOR are parallel arrays, so the unit at index i has the byte factor at
	 * index i; for example, 3145728 bytes divided by SIZE_FACTOR[2], which is 2^20 or 1048576,
	 * gives 3.0 MiB.
	 */
	public static String[] SIZES 	= {"b",	"KiB",	"MiB",	"GiB"	};
	public static double[] SIZE_FACTOR	= {
		1.0, // b
		Math.pow(2, 10), // KiB
		Math.pow(2, 20), // MiB
		Math.pow(2, 30), // GiB
	};
	
	@Override
	public boolean executeAction(HandlingModel model, ItemQueue queue)
			throws WorkflowRuntimeException, IOException, InterruptedException, ParseException, MessagingException, XPathExpressionException,
			IllegalArgumentException
	{
		throw new Error("Unresolved compilation problem: \n\tThe type ServerActionStorage must implement the inherited abstract method ServerAction.executeAction(HandlingModel, ItemQueue)\n");
	} // ServerActionStorage.executeAction
} // ServerActionStorage
