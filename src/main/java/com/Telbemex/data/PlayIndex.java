/*
 * Holds one chapter entry for playback: a title and the play position it starts at, plus a free
 * tag for callers. The default constructor gives an empty title and position 0.
 */
package com.Telbemex.data;

public class PlayIndex
{
	Object tag = null;

	String title;

	int playpos;

	public PlayIndex()
	{
		this.title = "";
		this.playpos = 0;
	}

	public PlayIndex(String title, int playpos)
	{
		this.title = title;
		this.playpos = playpos;
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}

	public Object getTag()
	{
		return this.tag;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public int getPlaypos()
	{
		return playpos;
	}

	public void setPlaypos(int playpos)
	{
		this.playpos = playpos;
	}
}
