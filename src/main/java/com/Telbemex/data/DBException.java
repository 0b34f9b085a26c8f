/*
 * Checked exception whose getMessage builds its text on every call, prefixing the stored msg with
 * Utils.getCurrentMethodName() and writing a log line.
 */
package com.Telbemex.data;

public class DBException extends Exception {

	private String msg;
	private static final long serialVersionUID = 1L;

	public DBException(String msg) {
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
