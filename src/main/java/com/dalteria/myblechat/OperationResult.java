/*
 * Result holder for an operation: a continue flag, an optional result object and any number of
 * messages. The static factories build instances through the chained setters, and getMessage joins
 * the stored messages.
 */
package com.dalteria.myblechat;

import java.util.ArrayList;
import java.util.List;

public class OperationResult
	{
		private boolean isContinue;
		private Object result;
		private List<String> messageList;

		public static OperationResult OK_STATUS()
		{
			return build(true, null, "");
		}
		public static OperationResult CANCEL_STATUS()
		{
			return build(false, null, "");
		}
		public static OperationResult build(boolean isContinue, Object result,
				String... msg)
		{

			OperationResult retval = new OperationResult();
			retval.isContinue(isContinue).setResult(result);
			// Null and empty messages are dropped, so OK_STATUS and CANCEL_STATUS, which pass "",
			// start with no messages and getMessage returns "".
			if (msg != null && msg.length > 0)
			{for (String m : msg)
			{if (!(m == null || m.isEmpty()))retval.setMessage(m);}}
			return retval;
		}

		public OperationResult isContinue(boolean isContinue)
		{
			this.isContinue = isContinue;
			return this;
		}

		public OperationResult setResult(Object result)
		{
			this.result = result;
			return this;
		}

		public OperationResult setMessage(String msg)
		{
			if (msg == null || msg.isEmpty()) return this;
			// The list is created on the first real message, which is why the getter checks for
			// null.
			if (messageList == null) messageList = new ArrayList<>();
			messageList.add(msg);
			return this;
		}

		public boolean isContinue()
		{
			return isContinue;
		}

		public Object getResult()
		{
			return result;
		}

		public String getMessage()
		{
			if (messageList == null || messageList.size() == 0) return "";
			// Each message is followed by a newline, so "a" then "b" gives "a\nb\n".
			StringBuffer sb = new StringBuffer();
			for (String e : messageList)
			{sb.append(e);sb.append("\n");}
			return sb.toString();
		}

	}
