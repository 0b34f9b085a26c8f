/*
 * Public long fields for disk figures, each starting at zero.
 */
package com.Telbemex.data;

//磁盘容量
public class Diskspace{
	public long blockSize=0;
	public long blockCount=0;
	public long availCount=0;
	public long spacesize=0;
	public long allsize=0;
}
