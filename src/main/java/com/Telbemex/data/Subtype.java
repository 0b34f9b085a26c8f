/*
 * Plain holder for one second-level category: its parent name, its own name, an attribute id, a
 * cover picture, an attribute array, and counters for allow, progress and score. Fields other than
 * attrs, id and tag are package-private, so classes in this package can read or set score, which
 * has no accessor.
 */
package com.Telbemex.data;

import org.json.JSONArray;

public class Subtype {
	String supertype;
	String subtype;
	String attrid;
	String picture;  //封面URL
	/**
	 * setAttrs keeps the caller's array by reference, so both sides see later changes.
	 */
	private JSONArray attrs;
	int allow = 1;
	int progress = 0; //答题的进度
	int score = 0; //总得分
	private int id;
	/**
	 * An arbitrary object a caller can attach; it stays null until setTag is called.
	 */
	private Object tag = null;
	
	public String getSupertype() {
		return supertype;
	}

	public void setSupertype(String supertype) {
		this.supertype = supertype;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getAttrid() {
		return attrid;
	}

	public void setAttrid(String attrid) {
		this.attrid = attrid;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public int getAllow() {
		return allow;
	}

	public void setAllow(int tag) {
		this.allow = tag;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int p) {
		this.progress = p;
	}

	public JSONArray getAttrs() {
		return attrs;
	}

	public void setAttrs(JSONArray attrs) {
		this.attrs = attrs;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}



}
