/*
 * Wraps a ListView as a one-section table. A single inner adapter asks the Datasource for the row
 * count, the cell view types and the cells, and passes taps and long presses to the Delegate. The
 * ListView holds that adapter, and the adapter reaches the table through a weak reference. Every
 * index path uses section 0, with the list position as the row. Subclasses swap in another adapter
 * by overriding getAdapterListener, which initView calls while the constructor runs.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UITableViewController;
import com.vtiger.libs.android.uikit.controllers.UIViewController;

import java.lang.ref.WeakReference;

public class UITableView extends UIView {

    protected Datasource mDataSource;
    protected Delegate mDelegate;

    public UITableView(UITableViewController parent) {
        // The controller serves as parent, data source and delegate at once.
        this(parent, parent, parent);
    }

    public UITableView(UIViewController parent, UITableView.Datasource dataSource, UITableView.Delegate delegate) {
        // Init is deferred so the data source and delegate are set before initView reads them.
        super(parent, false);
        setDataSource(dataSource);
        setDelegate(delegate);
        doInit();
    }

    public Delegate delegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Datasource dataSource() {
        return mDataSource;
    }

    public void setDataSource(Datasource dataSource) {
        mDataSource = dataSource;
    }

    public void reloadData() {
        // notifyDataSetChanged makes the ListView call getCount and getView again with the data
        // source's current answers.
        ListView view = (ListView) view();
        AdapterListener listener = (AdapterListener) view.getAdapter();
        listener.notifyDataSetChanged();
    }

    @Override
    public View init() {
        return new ListView(context());
    }

    @Override
    protected void initView() {
        ListView view = (ListView) view();
        AdapterListener listener = getAdapterListener();
        view.setAdapter(listener);
        view.setOnItemClickListener(listener);
        // Checked once here, so a delegate set later through setDelegate does not change whether
        // long presses are listened for.
        if (mDelegate instanceof ClickHoldDelegate) {
            view.setOnItemLongClickListener(listener);
        }
    }

    /**
     * Hook for subclasses; it runs from initView inside the UITableView constructor, before any
     * subclass constructor body.
     */
    protected AdapterListener getAdapterListener() {
        return new AdapterListener(this);
    }

    class AdapterListener extends BaseAdapter implements
            AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        /**
         * Weak, so the adapter held by the ListView does not keep the table alive; every method
         * reads it through get().
         */
        protected WeakReference<UITableView> tableViewRef;

        public AdapterListener(UITableView tableView) {
            tableViewRef = new WeakReference<UITableView>(tableView);
        }

        @Override
        public int getViewTypeCount() {
            // 1 with no data source, which getCount reports as having no rows.
            return tableViewRef.get().dataSource() == null ? 1 : tableViewRef.get().dataSource().numberOfCellTypes();
        }

        @Override
        public int getItemViewType(int position) {
            // Tests run in the order Value2, Separator, Value1, SubTitle, Badge, and the first
            // true one wins; both Value2 and a row matching none give type 0. numberOfCellTypes
            // must be above the largest type returned, as ListView requires.
            return tableViewRef.get().dataSource().isValue2(UIIndexPath.indexPathForRowInSection(position, 0)) ? 0 :
                    tableViewRef.get().dataSource().isSeparator(UIIndexPath.indexPathForRowInSection(position, 0)) ? 1 :
                            tableViewRef.get().dataSource().isValue1(UIIndexPath.indexPathForRowInSection(position, 0)) ? 2 :
                                    tableViewRef.get().dataSource().isSubTitle(UIIndexPath.indexPathForRowInSection(position, 0)) ? 3 :
                                            tableViewRef.get().dataSource().isBadge(UIIndexPath.indexPathForRowInSection(position, 0)) ? 4 : 0;
        }

        @Override
        public int getCount() {
            return tableViewRef.get().dataSource() == null ? 0 : tableViewRef.get().dataSource()
                    .tableview_numberOfRowsInSection(tableViewRef.get(), 0);
        }

        @Override
        public Object getItem(int position) {
            // No item objects are kept; cells come from the data source in getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (tableViewRef.get().dataSource() != null) {
                UIIndexPath indexPath = UIIndexPath.indexPathForRowInSection(
                        position, 0);
                UITableViewCell cell = tableViewRef.get().dataSource()
                        .tableview_cellForRowAtIndexPath(tableViewRef.get(),
                                indexPath, convertView);
                convertView = cell.view();
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            if (tableViewRef.get().delegate() != null) {
                UIIndexPath indexPath = UIIndexPath.indexPathForRowInSection(position, 0);
                tableViewRef.get().delegate().tableview_didSelectRowAtIndexPath(tableViewRef.get(), indexPath);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
            boolean ret = false;
            if (tableViewRef.get().delegate() instanceof ClickHoldDelegate) {
                UIIndexPath indexPath = UIIndexPath.indexPathForRowInSection(position, 0);
                ((ClickHoldDelegate) tableViewRef.get().delegate()).tableview_didHoldRowAtIndexPath(tableViewRef.get(), indexPath);
                // Returning true marks the long press as handled.
                ret = true;
            }
            return ret;
        }
    }

    public interface Delegate {
        public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath);
    }

    /**
     * Implementing this also turns on long-press listening in initView.
     */
    public interface ClickHoldDelegate extends Delegate {
        public void tableview_didHoldRowAtIndexPath(UITableView tableview, UIIndexPath indexPath);
    }

    public interface Datasource {
        public int numberOfCellTypes();

        public int tableview_numberOfRowsInSection(UITableView tableView, int section);

        public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView);

        public boolean isSeparator(UIIndexPath indexPath);

        public boolean isValue1(UIIndexPath indexPath);

        public boolean isValue2(UIIndexPath indexPath);

        public boolean isSubTitle(UIIndexPath indexPath);

        public boolean isBadge(UIIndexPath indexPath);
    }

}
