/*
 * Checked exception for download errors; getMessage logs a line and returns the stored text behind
 * the result of Utils.getCurrentMethodName().
 */
package com.Telbemex.data;

public class DownloadException  extends Exception{
	private static final long serialVersionUID = 1L;
	private String msg=null;
	public DownloadException(String _msg){
		this.msg=_msg;
	}
	 
	public String getMessage(){
		Utils.log(" report file exception");
		return Utils.getCurrentMethodName()+" has exception:"+msg;
	}
	
	public String getLocalizedMessage(){
		return getMessage();
	}
}
