/*
 * Names a table cell by section and row, read back through section() and row().
 */
package com.vtiger.libs.android.uikit;

public class UIIndexPath
{

    protected int mSection;
    protected int mRow;

    /**
     * The factory takes the row first, but the constructor takes the section first, so the
     * arguments are swapped here.
     */
    public static UIIndexPath indexPathForRowInSection(int row, int section)
    {
        return new UIIndexPath(section,row);
    }

    public UIIndexPath(int section, int row)
    {
        this.mSection = section;
        this.mRow = row;
    }
    
    public int section()
    {
        return mSection;
    }

    public int row()
    {
        return mRow;
    }
}
