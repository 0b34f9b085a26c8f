package com.Telbemex.data;

/**
 * A form the user's role may use, such as "checkin" or "memberDialog".
 */
public class Form {
	private String formid;

	public Form(String formid) {
		this.formid = formid;
	}

	public String getFormid() {
		return formid;
	}
}
