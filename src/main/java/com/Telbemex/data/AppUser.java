/*
 * Serializable record of one role a user holds: the app, class, class name and role id, plus the
 * record's own id and the user's id. Every field is set through a setter; id and userid have no
 * getter here.
 */
package com.Telbemex.data;

import java.io.Serializable;

/**
 * One of a user's roles: the app, class and role id the user holds there.
 */
public class AppUser implements Serializable {
	private int id;
	private String appid;
	private String userid;
	private String classid;
	private String classname;
	private int roleid;

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public int getRoleid() {
		return roleid;
	}

	public void setRoleid(int roleid) {
		this.roleid = roleid;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
}
