/*
 * Checked exception whose message is logged on each read and returned with the name that
 * Utils.getCurrentMethodName gives prefixed.
 */
package com.Telbemex.data;

public class PRODUCTException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String msg;

	public PRODUCTException(String string)
	{
		msg = string;
	}

	@Override
	public String getMessage()
	{
		Utils.log(" report file exception");
		return Utils.getCurrentMethodName() + " has exception:" + msg;
	}

	@Override
	public String getLocalizedMessage()
	{
		return getMessage();
	}
}
