/*
 * Tracks a paged sync through a page index, the current and next tokens, and a running count of
 * processed records; string inputs are turned into numbers with Strings.toLong. Updates and
 * deletes add to the same count, and recordsProcessingLimitReached compares that count with a
 * limit. updateCurrentToken moves the next token into the current one and resets both the page and
 * the count.
 */
package com.vtiger.apps.gvtigerpro.models.sync;

import com.vtiger.apps.gvtigerpro.common.Strings;

public class SyncModel
{
    protected long nextPageIndex = 0;
    protected long nextTokenValue = 0;
    protected long currentTokenValue = 0;
    protected long recordCount = 0;
    /**
     * The token starts at 0, so only this flag tells hasCurrentToken whether setCurrentToken was
     * ever called.
     */
    boolean issetCurrentTokenValue = false;
    
    public Long nextPage()
    {
        return this.nextPageIndex;
    }

    public void setNextPage(String page)
    {
        nextPageIndex = Strings.toLong(page);
    }

    public boolean hasNextPage()
    {
        // A page index of 0 or below means there is no next page; for example, setNextPage("3")
        // makes this true.
        return (nextPageIndex>0);
    }

    public Long currentToken()
    {
        return this.currentTokenValue;
    }
    public void setCurrentToken(String token)
    {
        currentTokenValue = Strings.toLong(token);
        issetCurrentTokenValue = true;
    }
    public Long nextToken()
    {
        return this.nextTokenValue;
    }
    public void setNextToken(String token)
    {
        nextTokenValue = Strings.toLong(token);
    }
    /**
     * Copies nextToken into currentToken without touching the set flag. Pages count from the
     * current token, so paging starts over, and so does the record count that the pull limit
     * is checked against.
     */
    public void updateCurrentToken()
    {
        this.currentTokenValue = this.nextTokenValue;
        this.nextPageIndex = 0;
        this.recordCount = 0;
    }    
    public boolean hasCurrentToken()
    {
        return issetCurrentTokenValue;
    }
    
    public void recordsUpdated(int recordCount)
    {
        this.recordCount+=recordCount;
    }
    
     public void recordsDeleted(int recordCount)
    {
        this.recordCount+=recordCount;
    }
     
    public Long recordsProcessed()
    {
        return new Long(this.recordCount);
    }

    /**
     * For example, 40 updated plus 10 deleted against a limit of 50 gives true, because the test
     * includes equality.
     */
    public boolean recordsProcessingLimitReached(Long limit)
    {
        return this.recordCount>=limit;
    }
}
