/*
 * Plain holder for one top-level category: a title, a catalog label that starts as a fixed
 * non-empty string, readtype, passgrade and id starting at 0, and its list of Subtype entries.
 */
package com.Telbemex.data;

import java.util.ArrayList;

public class Supertype {
	String supertype; //大标题
	String catalog = new String("其他");
	int readtype = 0;
	int passgrade = 0;
	int id = 0;
	
	/**
	 * Stays null until setSubtypes is called, so callers must check for null; the list is kept by
	 * reference, not copied.
	 */
	ArrayList<Subtype> subtypes = null;
	
	public String getSupertype() {
		return supertype;
	}

	public void setSupertype(String supertype) {
		this.supertype = supertype;
	}

	public int getReadtype() {
		return readtype;
	}

	public void setReadtype(int readtype) {
		this.readtype = readtype;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getPassgrade() {
		return passgrade;
	}

	public void setPassgrade(int passgrade) {
		this.passgrade = passgrade;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	
	public ArrayList<Subtype> getSubtypes() {
		return subtypes;
	}

	public void setSubtypes(ArrayList<Subtype> sb) {
		this.subtypes = sb;
	}
}
