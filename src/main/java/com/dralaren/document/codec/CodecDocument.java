package com.dralaren.document.codec;

/**
 * An opened document: a numbered run of pages, counted from 0.
 */
public interface CodecDocument {
	public int getPageCount();

	public CodecPage getPage(int pageIndex);

	/**
	 * Frees the document; neither it nor its pages are used afterwards.
	 */
	public void recycle();
}
