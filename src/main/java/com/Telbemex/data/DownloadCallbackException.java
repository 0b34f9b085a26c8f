/*
 * Checked exception holding a text msg. getMessage, which getLocalizedMessage also returns,
 * prefixes it with Utils.getCurrentMethodName() and logs a line on every call.
 */
package com.Telbemex.data;

public class DownloadCallbackException extends Exception {
	private String msg;
	private static final long serialVersionUID = 1L;

	public DownloadCallbackException(String msg) {
		super();
		this.msg = msg;
		
	}

	@Override
	public String getMessage() {
		String classname=Utils.getCurrentMethodName();
		
		
		Utils.log( " report file exception");
		
		return classname+" has exception:"+msg;
	}

	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}

}
