package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TableLayout;

import com.vtiger.libs.android.uikit.UIGridIndex;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UIViewController;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Shows child views either as a TableLayout (Type.List) or as a GridView fed by an adapter
 * (Type.Grid). Type.None gets an empty GridView that initView never fills.
 */
public class UIGridView extends UIView {

	//in grid mode datasource will be used with delegate and in list mode items will be used to populate ui items
	protected List<UIView> mItems;
	
	protected int mGridColumns;
	protected Type mType = Type.None;
	protected Delegate mDelegate;
	protected Datasource mDataSource;
	
	public static enum Type {
		None,
		Grid,
		List
	}
	public interface Delegate {
		public void gridView_Did_Select_GridItem(UIGridIndex index) ;
	}
	
	public interface Datasource {
		public List<UIView> gridViewItems();
		public UIGridViewCell tableview_cellForRowAtIndexPath(UIGridView gridView,
				UIIndexPath indexPath, View reuseView);
		/**
		 * @return number of cell types
		 */
		public int numberOfCellTypes();
		/**
		 * @param indexPath
		 * @return whether the cell at indexPath is the default cell
		 */
		public boolean isDefault(UIIndexPath indexPath);
		public int numberOfColumnsInGridView();
	}
	
	public UIGridView(UIViewController parent, List<UIView> items) {
		super(parent);
	}
	
	/**
	 * Passes false to super so that mItems, mGridColumns and mType are set before doInit builds
	 * the view, because init and initView read them.
	 */
	public UIGridView(UIViewController parent, List<UIView> items, Type type, int gridColumns) {
		super(parent, false);
		mItems = items;
		mGridColumns = gridColumns;
		mType = type;
		doInit();
	}
	
	/**
	 * Constructor for Grid style view
	 */
	public UIGridView(UIViewController parent, List<UIView> items, Type type, int gridColumns, Delegate delegate, Datasource datasource) {
		super(parent, false);
		mItems = items;
		mGridColumns = gridColumns;
		mType = type;
		mDelegate = delegate;
		mDataSource = datasource;
		doInit();
	}
	
	public UIGridView(UIViewController parent, List<UIView> items, int gridColumns) {
		this(parent, items, Type.Grid, gridColumns);
	}
	
	public Datasource dataSource() {
		return mDataSource;
	}
			
	/**
	 * The view class must match mType, since initView casts view() to TableLayout or GridView on
	 * that same test.
	 */
	@Override
	public View init() {
		View view;
		if (mType == Type.List) {
			view = new TableLayout(context());
		} else {
			view = new GridView(context());
		}
		return view;
	}

	@Override
	protected void initView() {
		if (mType == Type.List) {
			TableLayout layout = (TableLayout)view();
			// List mode adds every item once, in list order. mItems must be non-null here.
			for (UIView childView : mItems) {
				layout.addView(childView.view());
			}
		} else if (mType == Type.Grid) {
			// One adapter object serves both as the data adapter and as the click listener.
			ContentItemsAdapter adapter = new ContentItemsAdapter(this);
			GridView gridView = (GridView)view();
			gridView.setNumColumns(mGridColumns);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(adapter);			
		}
	}
	
	/**
	 * The row count comes from mItems, but the cells come from the datasource. The datasource must
	 * be able to supply a cell for every index of mItems. With no datasource, the items are the cells.
	 */
	class ContentItemsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		/**
		 * Held weakly so the adapter does not keep the grid view alive.
		 */
		protected WeakReference<UIGridView> gridViewRef;
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public int getViewTypeCount() {
			// Without a datasource the items' own views are the cells, all of one type.
			return gridViewRef.get().dataSource() == null ? 1 : gridViewRef.get().dataSource().numberOfCellTypes();
		}
		
		
		@Override
		public int getItemViewType(int position) {
			if (gridViewRef.get().dataSource() == null || gridViewRef.get().dataSource().isDefault(UIIndexPath.indexPathForRowInSection(position, 0)))
				return 0;
			return 1;
		}

		ContentItemsAdapter(UIGridView gridView) {
			gridViewRef = new WeakReference<UIGridView>(gridView);
		}
		
		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (gridViewRef.get().dataSource() != null) {
				UIIndexPath indexPath = UIIndexPath.indexPathForRowInSection(position, 0);
				// The recycled convertView is passed on so the datasource can reuse it instead of
				// inflating a new cell.
				UIGridViewCell cell = gridViewRef.get().dataSource().tableview_cellForRowAtIndexPath(gridViewRef.get(), indexPath, convertView);
				convertView = cell.view();
			} else {
				convertView = mItems.get(position).view();
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			// The position is the flat index into mItems. mDelegate must be set in grid mode for
			// clicks to be reported.
			UIGridIndex index = new UIGridIndex(position);
			if (gridViewRef.get().mDelegate != null)
				gridViewRef.get().mDelegate.gridView_Did_Select_GridItem(index);
		}
	}
}
