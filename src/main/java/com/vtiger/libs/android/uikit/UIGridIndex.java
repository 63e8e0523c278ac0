/*
 * Wraps one grid position; the static factory and the constructor both just store the index.
 */
package com.vtiger.libs.android.uikit;

public class UIGridIndex
{

	int index;
	
	public static UIGridIndex indexPathForRowInSection(int index)
	{
		return new UIGridIndex(index);
	}
	
	public UIGridIndex(int index)
	{
		this.index = index;
	}
	
	public int getIndex()
	{
		return this.index;
	}

}
