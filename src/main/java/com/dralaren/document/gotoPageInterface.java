/*
 * Navigation contract the page dialogs call; gotoPage receives a zero-based page index.
 */
package com.dralaren.document;

public interface gotoPageInterface {
	public void gotoPage(int pageNo);
	public int getPageCount();
}
