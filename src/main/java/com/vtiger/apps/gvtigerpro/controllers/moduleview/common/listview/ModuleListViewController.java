/*
 * Shows a module's records as a paged list that loads more on demand, with local search, server
 * search, sorting and record creation. viewDidLoad takes the module, optional alert and optional
 * parent record from ObjReference, and viewWillAppear either fetches a page through initModels or
 * prunes the retained lists. initModels builds a FilterModel (order, select fields, limit, parent
 * link) and queries off the UI thread; initModelsCallback appends or replaces mListRecords.
 * mSearchMode decides whether rows come from mListRecords or mSearchRecords. mRetainState, set on
 * pause or when opening a detail view, decides whether the next appearance refetches and whether
 * unloading tears the screen down.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.common.Strings;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.alert.AlertModel;
import com.vtiger.apps.gvtigerpro.models.filter.FilterModel;
import com.vtiger.apps.gvtigerpro.models.generic.BaseModel;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.apps.gvtigerpro.models.search.SearchModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UIPagedTableViewController;
import com.vtiger.libs.android.uikit.controllers.UIQuickTableViewController;
import com.vtiger.libs.android.uikit.controllers.UIViewController;
import com.vtiger.libs.android.uikit.views.UIProgressView;
import com.vtiger.libs.android.uikit.views.UIQuickView;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UITip;
import com.vtiger.libs.android.uikit.views.UIView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List activity for one module's records; it acts as its own table data source, paged-table
 * delegate and click-hold delegate.
 */
public class ModuleListViewController extends UIPagedTableViewController implements UITableView.ClickHoldDelegate {

    final static int OPTION_MENU_BACK_ID = 102;
    final static int OPTION_MENU_SEARCH_CLOSE_ID = 103;
    final static int OPTION_MENU_SEARCH_ID = 101;
    final static int OPTION_MENU_SEARCH_SERVER_ID = 104;
    final static int OPTION_MENU_SORT_ID = 106;
    protected final static int OPTION_MENU_CREATE_ID = 100;
    protected final static int OPTION_MENU_TOGGLE_LIST_VIEW = 105;
    protected final static int OPTION_MENU_IMPORT_CONTACT = 107;
    /**
     * Module names for which the Create menu item is hidden; isCreateAllowed matches these exactly
     * against the module's name.
     */
    static List<String> mCreateDisAllowedModules =
            Arrays.asList("Users", "Quotes", "SalesOrder", "PurchaseOrder", "Invoice", "PBXManager", "SMSNotifier", "Emails", "Documents", "PriceBooks");
    protected AlertModel mAlertModel;
    /**
     * Zero-based page index; setFilterModelLimitCriteria multiplies it by 50 to get the row
     * offset. Sorting and unloading reset it to 0.
     */
    protected int mCurrentPage = 0;
    /**
     * mListRecords gathers the pages loaded so far and mSearchRecords holds the current search
     * matches; targetRecordModels picks one of them by mSearchMode.
     */
    protected List<ModuleRecordModel> mListRecords, mSearchRecords;
    protected ModuleModel mModule;
    protected ModuleRecordModel mParentRecord;
    protected List<String> mSelectFields = new ArrayList<String>();
    protected String mSearchText;
    protected boolean mSearchMode = false;
    /**
     * Set by onPause and presentDetailView. When true, viewWillAppear prunes deleted records
     * instead of refetching, and viewDidUnload keeps all state.
     */
    protected boolean mRetainState = false;
    /**
     * True when the last fetched page was full (50 records), which makes the "Load more.." row
     * appear.
     */
    protected boolean mHasMoreRecords;
    /**
     * When true, initModelsCallback replaces the list instead of appending the new page.
     */
    protected boolean mToggleMode = false;
    /**
     * Set by SortingWizard so the re-sorted first page replaces the list; cleared before loading
     * the next page so that page is appended again.
     */
    protected boolean mSortMode = false;
    /**
     * ORDER BY clause for local queries. SortingWizard swaps it for one of three fixed clauses.
     */
    protected String mSortCriteria = "modifiedtime DESC";

    protected int mTabBarItemId;
    /**
     * Cell layout answers for the table: each row uses the subtitle style, and only one cell type
     * exists.
     */
    @Override
    public boolean isSubTitle(UIIndexPath indexPath) {
        return true;
    }

    @Override
    public boolean isSeparator(UIIndexPath indexPath) {
        return false;
    }

    @Override
    public boolean isValue1(UIIndexPath indexPath) {
        return false;
    }

    @Override
    public boolean isValue2(UIIndexPath indexPath) {
        return false;
    }

    @Override
    public int numberOfCellTypes() {
        return 1;
    }

    /**
     * Runs the fetch in an AsyncTask. The module and alert go in as the task's varargs, in that
     * order. With an alert, VtigerManager fetches the grouped records for it; otherwise the local
     * store is queried through getFilterModel.
     */
    protected void initModels() {
        progressview_show(TR.translate("Loading"), TR.translate("Records..."));

        new AsyncTask<BaseModel, Object, List<ModuleRecordModel>>() {

            @Override
            protected List<ModuleRecordModel> doInBackground(BaseModel... params) {
                ModuleModel mod = (ModuleModel) params[0];
                AlertModel alert = (AlertModel) params[1];

                if (alert != null) {
                    return VtigerManager.defaultManager().fetchRecordsWithGrouping(mod, alert);
                }

                // getFilterModel runs here on the background thread, so it reads mCurrentPage and
                // mSortCriteria as they are when the task starts.
                return mod.filterRecords(getFilterModel(), false);
            }

            @Override
            protected void onPostExecute(List<ModuleRecordModel> result) {
                // onPostExecute runs on the UI thread, so the callback may touch the list and the
                // views.
                initModelsCallback(result);
            }

        }.execute(mModule, mAlertModel);
    }

    protected void initModelsCallback(List<ModuleRecordModel> result) {
        progressview_hide();

        // For alert lists, a null or empty result counts as a network failure: a tip is shown and
        // the screen is closed.
        if (mAlertModel != null && (result == null || result.isEmpty())) {
            UITip.showLongSpanTip(this, TR.translate("Network issue,unable to fetch records."));
            finish();
        } else {

            // The first result becomes the list itself. Later results are appended as the next
            // page, unless toggle or sort mode asks for a fresh list.
            if (mListRecords == null) {
                mListRecords = result;
            } else {
                if (!mToggleMode && !mSortMode)
                    mListRecords.addAll(result);
                else
                    mListRecords = result;
            }

            // A full page of 50 suggests more rows may exist. For example, 50 returned records
            // show "Load more.." and 49 do not. This 50 matches the offset multiplier used for the
            // Limit criterion.
            if (result.size() < 50) {
                mHasMoreRecords = false;
            } else {
                mHasMoreRecords = true;
            }

            reload();
        }
    }
    /**
     * Override this method to set the order by criteria for
     * FilterQuery
     */
    protected void setFilterModelOrderByCriteria(FilterModel filterModel) {
        // Default ordering: the current mSortCriteria as the OrderBy criterion. Subclasses can
        // override this.
        filterModel.addCriteria(mSortCriteria, FilterModel.CriteriaType.OrderBy);
    }

    /**
     * Override this method to add the Limit Criteria.
     */
    protected void setFilterModelLimitCriteria(FilterModel filterModel) {
        // Offset is the page index times 50, and the count comes from the module. For example,
        // page 2 gives start 100, so the criterion reads "100,<pageCount>".
        int start = mCurrentPage * 50;
        int count = mModule.pageCount();

        filterModel.addCriteria(String.format("%d,%d", start, count), FilterModel.CriteriaType.Limit);
    }

    /**
     * Override this method and add inherit criteria
     */
    protected void setFilterModelWhereCriteria(FilterModel filterModel) {
        String value = null;

        String quote = "'";

        // Without a parent record no Where criterion is added, so the list covers the whole
        // module.
        if (mParentRecord == null) {
            return;
        }

        // The related column stores a JSON object with the parent's id and label, so the
        // comparison literal is built the same way. For example, label O'Neil becomes O''Neil
        // inside the quoted value.
        JSONObject param = new JSONObject();

        try {
            param.put("value", mParentRecord.getId().toString());
            param.put("label", mParentRecord.recordLabel());
            // "/" is written as the stored JSON has it (org.json escapes it as "\/"); single quotes
            // inside the literal are doubled for SQL
            value = quote + param.toString().replace("\\/", "/").replace(quote, quote + quote) + quote;
        } catch (JSONException e) {
            Log.msg(" ModuleListViewController prepareWhereCriteriaParam ", e.getMessage());
        }

        // The column name comes from the module, keyed as "<ParentModule>-<ThisModule>", for
        // example "Accounts-Contacts"; the criterion is that column, "=", and the quoted JSON
        // literal.
        filterModel.addCriteria(
                mModule.getRelatedModule_id(
                        mParentRecord.moduleModel().name() + "-" + mModule.name())
                        + "=" + value, FilterModel.CriteriaType.Where);
    }

    /**
     * Builds the query by calling the ordering, select-field, limit and parent-link hooks in turn;
     * subclasses change the query by overriding those hooks.
     */
    protected FilterModel getFilterModel() {
        FilterModel filterModel = new FilterModel();

        setFilterModelOrderByCriteria(filterModel);
        filterModel.addSelectFields(filterSelectFields());
        setFilterModelLimitCriteria(filterModel);
        setFilterModelWhereCriteria(filterModel);

        return filterModel;
    }

    /**
     * Search query: select fields plus a label LIKE match bound as a parameter, with the term
     * wrapped in %, so "ac" matches any label containing "ac". It sets no order or limit, so every
     * match comes back. It also switches on the store's debug flag.
     */
    protected FilterModel getSearchFilterModel(String searchText) {
        FilterModel filterModel = new FilterModel();

        filterModel.addSelectFields(filterSelectFields());
        StoreManager.defaultStore().debug = true;
        filterModel.addCriteria("_recordLabel LIKE ?", FilterModel.CriteriaType.Where).addCriteriaValue("%" + searchText + "%");

        return filterModel;
    }

    /**
     * The result is cached in mSelectFields on first use. Requested names are kept only if the
     * module's record structure has that field. If the hook returns null the list stays empty, and
     * the lookup runs again on each call.
     */
    protected List<String> filterSelectFields() {
        if (mSelectFields.isEmpty()) {
            List<String> targetFieldNames = getFilterSelectFieldNames();

            if (targetFieldNames != null) {
                ModuleRecordModel moduleRecordModel = mModule.prepareRecordModelWithStructure(true);

                for (String fieldName : targetFieldNames) {
                    if (moduleRecordModel.fieldExists(fieldName)) {
                        mSelectFields.add(fieldName);
                    }
                }
            }
        }

        return mSelectFields;
    }

    /**
     * Override this method to set the list of field column names while
     * initializing model list.
     */
    protected List<String> getFilterSelectFieldNames() {
        // Default of null means no explicit select fields are added.
        return null;
    }

    /**
     * Searches the local records whose label matches the term and reloads
     * the tableview with the results.
     */
    protected void performSearchAction(String term) {
        // Search mode starts before the query runs, so until the callback arrives the table reads
        // mSearchRecords, which may still be null and then shows no rows.
        mSearchText = term;
        mSearchMode = true;

        progressview_update("searching ...");

        new AsyncTask<BaseModel, Object, List<ModuleRecordModel>>() {

            @Override
            protected List<ModuleRecordModel> doInBackground(BaseModel... params) {
                ModuleModel mod = (ModuleModel) params[0];
                FilterModel fm = (FilterModel) params[1];

                return mod.filterRecords(fm, false);
            }

            @Override
            protected void onPostExecute(List<ModuleRecordModel> result) {
                performSearchActionCallback(result);
            }

        }.execute(mModule, getSearchFilterModel(term));
    }

    protected void performSearchActionCallback(List<ModuleRecordModel> matchingRecords) {
        progressview_hide();

        // The previous matches are emptied and dropped before the new list replaces them.
        if (mSearchRecords != null) {
            mSearchRecords.clear();
            mSearchRecords = null;
        }

        mSearchRecords = matchingRecords;

        reload();
        // Rebuilds the menu: in search mode Create and Search are hidden, and with a term set "On
        // server" and "Close Search" appear.
        invalidateOptionsMenu();
    }

    /**
     * Performs the close search action. Make all the previous configuration of
     * the search default.
     */
    protected void performSearchCloseAction() {
        // Leaves mSearchRecords as they are; turning search mode off is enough to show
        // mListRecords again.
        mSearchText = null;
        mSearchMode = false;

        reload();
        invalidateOptionsMenu();
    }

    /**
     * Searches the server for the last local search term; the module builds the query text, and
     * VtigerManager runs it off the UI thread.
     */
    protected void performSearchOnServerAction() {
        SearchModel searchModel = new SearchModel();
        searchModel.setModuleModel(mModule);
        searchModel.setQuery(mModule.prepareSearchQuery(mSearchText));

        progressview_update("searching on server...");

        (new AsyncTask<SearchModel, Void, List<ModuleRecordModel>>() {
            protected List<ModuleRecordModel> doInBackground(SearchModel... params) {
                return VtigerManager.defaultManager().searchModuleRecords(params[0]);
            }

            protected void onPostExecute(List<ModuleRecordModel> result) {
                performSearchOnServerCallback(result);
            }

        }).execute(searchModel);
    }

    protected void performSearchOnServerCallback(List<ModuleRecordModel> matchingRecords) {
        progressview_hide();

        // Server matches are added after the local matches when those exist; a null server result
        // is only logged.
        if (mSearchRecords == null) {
            mSearchRecords = matchingRecords;
        } else {

        	if(matchingRecords == null){

        		Log.msg("Matching Records Is Null", "@Perform Search On Server Call Back");

        	}else{

        		mSearchRecords.addAll(matchingRecords);
        	}
        }

        reload();
    }

    protected void presentDetailView(ModuleRecordModel recordModel) {
        // Marks state retained, so returning from the detail screen prunes the current list
        // instead of refetching it, and viewDidUnload does not tear down.
        mRetainState = true;

        IntentEx intent = ModuleViewFactory.getController(
                this, ModuleViewFactory.ControllerType.Detail, mModule,
                recordModel, mParentRecord);

        startActivity(intent);
    }

    protected void presentQuickActionView(ModuleRecordModel recordModel, ContextMenu menu) {
        // Loads the record before the quick-action controller reads it. If the record has no quick
        // actions, the controller is hidden and the detail view opens instead.
        recordModel.load();

        ModuleListViewQuickActionController quickActionController =
                new ModuleListViewQuickActionController(this, recordModel);

        if (quickActionController.hasActions()) {
            quickActionController.show();
        } else {
            quickActionController.hide();
            presentDetailView(recordModel);
        }
    }

    @Override
    protected void loadViews() {
        super.loadViews();

        // The progress view is created after the base views load; the progressview_* calls in the
        // loaders use it.
        mProgressView = new UIProgressView(this);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // A retained screen only drops records deleted elsewhere and redraws. The flag is then
        // cleared, so a later appearance without a pause or detail visit calls initModels.
        if (mRetainState) {
            refreshRecordList();
            reload();

            mRetainState = false;
        } else {
            initModels();
        }
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // Objects are handed over through ObjReference under the intent's unique id. The title
        // falls back to the parent record's module label when no module is passed.
        mModule = (ModuleModel) ObjReference.pop(
                IntentEx.uniqueid(getIntent()), "module");
        mAlertModel = (AlertModel) ObjReference.pop(
                IntentEx.uniqueid(getIntent()), "alert");
        mParentRecord = (ModuleRecordModel) ObjReference.pop(
                IntentEx.uniqueid(getIntent()), "parentRecord");
        mTabBarItemId = getIntent().getIntExtra("tabBarItemId", 0);

        if (mModule != null) {
            setActionBarTitle(mModule.label());
        } else if (mParentRecord != null) {
            setActionBarTitle(mParentRecord.moduleModel().label());
        }
    }

    @Override
    public void viewDidUnload() {
        // Teardown happens only when the state is not retained. The table is disabled before its
        // backing list is cleared and nulled, and then the activity finishes.
        if (!mRetainState) {
            if (mSearchRecords != null) {
                mSearchRecords.clear();
                mSearchRecords = null;
            }

            if (mListRecords != null) {
                mTableView.setEnabled(false);
                mListRecords.clear();
                mListRecords = null;
            }

            mSearchMode = false;
            mCurrentPage = 0;

            unbindAllViews();
            finish();
        }
    }

    protected List<ModuleRecordModel> targetRecordModels() {
        // Single source for every table callback: search matches in search mode, loaded pages
        // otherwise.
        return mSearchMode ? mSearchRecords : mListRecords;
    }

    @Override
    public int tableview_numberOfRowsInSection(UITableView tableView, int section) {
        // A null list gives zero rows. An empty list gives one row for the "No records found."
        // placeholder, so size 0 reports 1 and size 7 reports 7.
        return targetRecordModels() == null ? 0 : Math.max(1, targetRecordModels().size());
    }

    @Override
    public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView,
                                                           UIIndexPath indexPath, View reuseView) {
        UITableViewCell cell = getValidCell(reuseView, UITableViewCell.Style.Subtitle);

        // Labels longer than 100 characters are cut to their first 100.
        if (targetRecordModels() != null && targetRecordModels().size() > 0) {
            ModuleRecordModel record = targetRecordModels().get(indexPath.row());

            if(record.recordLabel().length() > 100)
            	cell.setText((record.recordLabel().substring(0, 100)));
            else
            	cell.setText((record.recordLabel()));

        } else {
            cell.setText(TR.translate("No records found."));
        }
        return cell;
    }

    /**
     * @category Table view cell callbacks
     * Shows the quick actions for the selected record.
     */
    @Override
    public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath) {
        // An empty list means the only row is the placeholder, so it opens nothing. No rows exist
        // while the list is null.
        if (targetRecordModels().size() > 0) {

             presentQuickActionView(targetRecordModels().get(indexPath.row()), null);

        }
    }

    @Override
    public void tableview_didHoldRowAtIndexPath(UITableView tableView, UIIndexPath indexPath) {
    	// Click-hold skips quick actions and opens the detail view directly.
    	if (targetRecordModels().size() > 0) {

    		presentDetailView(targetRecordModels().get(indexPath.row()));
        }
    }

    /**
     * @category UIPagedTableView callback
     * Table view has next page callback while fetching list records. No next
     * page while searching or showing alert records.
     */
    @Override
    public boolean pagedtableview_hasNextPage() {
        // Paging is only offered for normal lists: search mode or an alert list always returns
        // false, and otherwise mHasMoreRecords decides.
        return mSearchMode || mAlertModel != null ? false : mHasMoreRecords;
    }

    @Override
    public UITableViewCell pagedtableview_cellForNextPageAtIndexPath(UITableView tableView,
                                                                     UIIndexPath indexPath, View reuseView) {
        UITableViewCell cell = new UITableViewCell(this, UITableViewCell.Style.Default, reuseView);
        cell.setText(TR.translate("Load more.."));
        cell.setBackgroundColor(Color.DKGRAY);

        return cell;
    }

    @Override
    public void pagedtableview_didSelectNextPageAtIndexPath(UITableView tableView,
                                                            UIIndexPath indexPath) {
        // Moves to the next 50-row offset and clears sort mode so the fetched page is appended
        // rather than replacing the list.
        mCurrentPage++;
        mSortMode = false;

        initModels();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on each invalidation; each item's order is the current
        // item count, so items appear in the order they are added.
        menu.clear();
        if (isCreateAllowed() && !mSearchMode) {
            menu.add(0, OPTION_MENU_CREATE_ID, menu.size(), TR.translate("Create")).
                    setIcon(R.drawable.listview_add).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if (!mSearchMode) {
            menu.add(Menu.NONE, OPTION_MENU_SEARCH_ID, menu.size(), TR.translate("Search")).
                    setIcon(R.drawable.search_new).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // Server search and Close Search need a search term; server search is also hidden while
        // logged in offline.
        if (!Strings.empty(mSearchText)) {
            if (!LoginModel.activeLogin().isOffline()) {
                menu.add(0, OPTION_MENU_SEARCH_SERVER_ID, menu.size(), TR.translate("On server"))
                        .setIcon(R.drawable.listview_search_on_server)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            menu.add(0, OPTION_MENU_SEARCH_CLOSE_ID, menu.size(), TR.translate("Close Search"))
                    .setIcon(R.drawable.editview_cancel)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // Calendar lists get no Sort item.
        if(!mModule.name().equals("Calendar"))
        menu.add(0, OPTION_MENU_SORT_ID, menu.size(), TR.translate("Sort")).
                setIcon(R.drawable.listview_sort).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == OPTION_MENU_CREATE_ID) {
            // Creates an empty record with the module's structure and default values. The parent
            // record is passed so the new record can be linked to it, and the list activity
            // closes.
            ModuleRecordModel moduleRecordModel = mModule.prepareRecordModelWithStructure(false);

            moduleRecordModel.setDefaults();

            IntentEx intent = ModuleViewFactory.getController(
                    this, ModuleViewFactory.ControllerType.Create,
                    mModule, moduleRecordModel, mParentRecord);

            startActivity(intent);
            finish();

        } else if (item.getItemId() == OPTION_MENU_SEARCH_ID) {
            // Search dialog. The EditText gets id 1 so the positive button can find it again
            // through findViewById, and it is prefilled with the last term.
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            EditText textView = new EditText(this);
            if (mSearchText != null) {
                textView.setText(mSearchText);
            }
            textView.setId(1);

            dialog.setTitle(TR.translate("Search ") + mModule.label());
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface xdialog, int which) {
                    xdialog.cancel();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, TR.translate("Search"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface xdialog, int which) {
                    xdialog.dismiss();
                    AlertDialog alert = (AlertDialog) xdialog;
                    EditText txt = (EditText) alert.findViewById(1);

                    performSearchAction(txt.getText().toString());
                }
            });

            dialog.setView(textView);
            dialog.show();

        } else if (item.getItemId() == OPTION_MENU_BACK_ID) {
            finish();
        } else if (item.getItemId() == OPTION_MENU_SEARCH_CLOSE_ID) {
            performSearchCloseAction();
        } else if (item.getItemId() == OPTION_MENU_SEARCH_SERVER_ID) {
            performSearchOnServerAction();
        } else if (item.getItemId() == OPTION_MENU_SORT_ID) {
            SortingWizard sortWizard = new SortingWizard(this);
            sortWizard.show();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        mRetainState = false;
        // Inside a tab bar (tabBarItemId above 0) Back only clears the retain flag and leaves the
        // activity open; otherwise default Back handling runs.
        if (mTabBarItemId > 0) {
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Quick view with three fixed sort choices; choosing one stores the clause, marks sort mode,
     * hides the view and reloads from page 0.
     */
    protected class SortingWizard extends UIQuickTableViewController {

        public SortingWizard(UIViewController parent) {
            super(parent);

            mTableView = new UITableView(parent, this, this);
        }

        @Override
        public String quickview_titleText(UIQuickView quickView) {
            return TR.translate("Sort records by");
        }

        @Override
        public UIView quickview_contentViewCell(UIQuickView quickView) {
            return mTableView;
        }

        @Override
        public int tableview_numberOfRowsInSection(UITableView tableView, int section) {
            // Three rows, which match the three cases in the cell and selection switches below.
            return 3;
        }

        @Override
        public UITableViewCell tableview_cellForRowAtIndexPath(
                UITableView tableView, UIIndexPath indexPath, View reuseView) {
            UITableViewCell cell = new UITableViewCell(
                    mParentRef.get(), UITableViewCell.Style.Default, reuseView);

            switch (indexPath.row()) {
                case 0:
                    cell.setTextLabel(TR.translate("Name"));
                    break;
                case 1:
                    cell.setTextLabel(TR.translate("Created Time"));
                    break;
                case 2:
                    cell.setTextLabel(TR.translate("Modified Time"));
                    break;
            }
            return cell;
        }

        @Override
        public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath) {
            // Sort mode makes initModelsCallback replace the list with the newly ordered first
            // page instead of appending it.
            mSortMode = true;

            switch (indexPath.row()) {
                case 0:
                    // Name sorts ascending and ignores case; both time choices put the newest
                    // first.
                    mSortCriteria = "_recordLabel COLLATE NOCASE";
                    break;
                case 1:
                    mSortCriteria = "createdtime DESC";
                    break;
                case 2:
                    mSortCriteria = "modifiedtime DESC";
                    break;
            }
            hide();
            performSort();
        }
    }

    /**
     * Page 0 gives a Limit offset of 0. The immediate reload redraws the current list, and the
     * sorted rows appear when the async callback arrives.
     */
    public void performSort() {
        mCurrentPage = 0;
        initModels();
        reload();
    }

    /**
     * Exact, case-sensitive match of the module name against the disallowed list.
     */
    public final boolean isCreateAllowed() {
        return !mCreateDisAllowedModules.contains(mModule.name());
    }

    ////////////////////////////////////////////////////
    // Updating records list for reseting properties //
    ///////////////////////////////////////////////////
    @Override
    protected void onPause() {
        // Marks state retained, so the next viewWillAppear only prunes deleted records and
        // viewDidUnload keeps the lists.
        mRetainState = true;
        super.onPause();
    }

    /**
     * Removes records marked deleted from both lists in place. After a removal, i is decremented
     * so the shifted element is checked: in [a, deletedB, c], removing at 1 moves c to index 1,
     * and i returns to 1.
     */
    protected void refreshRecordList() {

        if (mListRecords != null) {
            for (int i = 0; i < mListRecords.size(); i++) {
                ModuleRecordModel record = mListRecords.get(i);
                if (record.isDeleted()) {
                    mListRecords.remove(i);
                    i--;
                }
            }
        }

        if (mSearchRecords != null) {
            for (int i = 0; i < mSearchRecords.size(); i++) {
                ModuleRecordModel record = mSearchRecords.get(i);
                if (record.isDeleted()) {
                    mSearchRecords.remove(i);
                    i--;
                }
            }
        }
    }

}
