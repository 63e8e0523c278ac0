/*
 * Holds the state of one search, namely the module searched, the query text and the next page
 * number, each read and set through its own accessor; the page stays null until set.
 */
package com.vtiger.apps.gvtigerpro.models.search;

import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;

public class SearchModel
{
    ModuleModel mModuleModel;
    String mQuery;
    Integer mNextPage;

    public ModuleModel moduleModel()
    {
        return this.mModuleModel;
    }
    public void setModuleModel(ModuleModel module)
    {
        this.mModuleModel = module;
    }
    public String query()
    {
        return mQuery;
    }
    public void setQuery(String query)
    {
        this.mQuery = query;
    }
    public Integer nextPage()
    {
        return this.mNextPage;
    }
    public void setNextPage(Integer page)
    {
        this.mNextPage = page;
    }
}
