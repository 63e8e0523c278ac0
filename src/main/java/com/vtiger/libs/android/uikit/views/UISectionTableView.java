/*
 * Lays a sectioned list onto a single ListView by placing one header row before each section's
 * rows. The adapter's getCount asks the Datasource for the section count and each section's row
 * size, and builds two arrays from them: each section's header position and its last-row position.
 * Every other adapter method maps a flat list position back to a section and row through those
 * arrays. Headers and rows get separate view types, header cells come from
 * sectionedtableView_getHeaderCellForSection and row cells from tableview_cellForRowAtIndexPath,
 * and only taps on rows reach the Delegate.
 */
package com.vtiger.libs.android.uikit.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.calendar.listview.CalendarListViewController;
import com.vtiger.apps.gvtigerpro.controllers.notificationview.NotificationViewController;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UISectionTableViewController;

import java.util.ArrayList;
import java.util.List;

public class UISectionTableView extends UITableView {

    public UISectionTableView(UISectionTableViewController parent) {
        super(parent);
    }

    public UISectionTableView(UISectionTableViewController parent, Datasource dataSource, Delegate delegate) {
        super(parent, dataSource, delegate);

    }

    public UISectionTableView(CalendarListViewController parent, Datasource dataSource, Delegate delegate) {
        super(parent, dataSource, delegate);
    }

    public UISectionTableView(NotificationViewController parent, Datasource dataSource, Delegate delegate) {
        super(parent, dataSource, delegate);
    }

    public UISectionTableView() {
        super(null);
    }

    /**
     * UITableView.initView installs the adapter returned here while the constructor runs, so the
     * sectioned position mapping is in force from the start.
     */
    @Override
    protected AdapterListener getAdapterListener() {
        return new ExAdapterListener(this);
    }

    /**
     * Flat positions run as header, that section's rows, then the next header. For sections of 2
     * and 3 rows the headers sit at 0 and 3 and the last rows at 2 and 6, which gives 7 positions.
     */
    class ExAdapterListener extends AdapterListener {

        /*positionOfHeaderInSection : stores the position of header for each section.
        *positionOfRowInSection : stores the position of last row for each section.
        */
        protected int[] positionOfHeaderInSection;
        protected int[] positionOfRowInSection;
        /**
         * Holds at most one section index, written by isSectionHeader and read by getView right
         * after it, so those two calls must stay in that order.
         */
        protected List<Integer> localStack = new ArrayList<Integer>();
        protected int numberOfSectionsInView = 0;

        public ExAdapterListener(UISectionTableView sectionedTableView) {
            super(sectionedTableView);
        }

        @Override
        public int getViewTypeCount() {
            // Two types, matching the 0 and 1 from getItemViewType, so the ListView only recycles
            // header views into headers and row views into rows.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            return isSectionHeader(position) ? 0 : 1;
        }

        @Override
        public int getCount() {
            Datasource sectionedDatasource = (Datasource) tableViewRef.get().dataSource();

            int count;
            if (sectionedDatasource == null) {
                count = 0;
            } else {

                /*computePositionOfRowsAndHeaders : compute the start position of row and header
                * for each of the row with respect to it's header in a section.
                * totalNumberOfRowsInSectionView: compute total number of rows in an entire listview.
                */

                numberOfSectionsInView = sectionedDatasource.sectionedtableView_numberOfSections();
                // Rebuilt on every getCount, so a reloadData after the sizes change is picked up;
                // all lookups below read these arrays as the latest getCount left them.
                positionOfHeaderInSection = new int[numberOfSectionsInView];
                positionOfRowInSection = new int[numberOfSectionsInView];
                computePositionOfRowsAndHeaders(numberOfSectionsInView, sectionedDatasource);
                count = totalNumberOfRowsInSectionView();
            }
            return count;
        }

        /**
         * Adds each section's row count (last-row minus header position), then one header per
         * section; for rows of 2 and 3 that is 2 + 3 + 2 = 7.
         */
        public int totalNumberOfRowsInSectionView() {
            int total = 0;
            for (int i = 0; i < positionOfHeaderInSection.length; i++) {
                total = total + (positionOfRowInSection[i] - positionOfHeaderInSection[i]);
            }
            return total + numberOfSectionsInView;
        }

        /**
         * Each header comes right after the previous section's last row, and its last row lies
         * rowsize places past the header; a section of 0 rows has last row equal to header, so the
         * next header follows at once.
         */
        public void computePositionOfRowsAndHeaders(int numberOfSections, Datasource sectionedDatasource) {
            int previousLastRow = 0;
            for (int section = 0; section < numberOfSections; section++) {
                if (section == 0) {
                    positionOfHeaderInSection[section] = section;
                } else {
                    positionOfHeaderInSection[section] = previousLastRow + 1;
                }

                int rowsize = sectionedDatasource.getSectionRowSize(section);
                positionOfRowInSection[section] = positionOfHeaderInSection[section] + rowsize;
                previousLastRow = positionOfRowInSection[section];
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            UIIndexPath indexPath;
            Datasource sectionedDatasource = (Datasource) tableViewRef.get().dataSource();

            if (sectionedDatasource != null) {
                if (isSectionHeader(position)) {
                    indexPath = UIIndexPath.indexPathForRowInSection(0, localStack.get(0));
                    UITableViewCell headerCell = sectionedDatasource.sectionedtableView_getHeaderCellForSection(tableViewRef.get(), indexPath, convertView);
                    convertView = headerCell.view();
                } else {
                    //compute the section and row index from the header and last row positions of each section.
                    indexPath = UIIndexPath.indexPathForRowInSection(computeRowIndex(position), computeSectionIndex(position));
                    UITableViewCell normalCell = sectionedDatasource.tableview_cellForRowAtIndexPath(tableViewRef.get(), indexPath, convertView);
                    convertView = normalCell.view();
                }
            }
            return convertView;
        }

        //local stack stores the section index by checking the position value for calling the respective headerView.
        protected boolean isSectionHeader(int position) {
            // Cleared first so no section from an earlier position lingers; header positions
            // strictly increase, so the first match is the only one.
            localStack.clear();
            boolean isHeader = false;
            for (int i = 0; i < positionOfHeaderInSection.length; i++) {
                if (positionOfHeaderInSection[i] == position) {
                    localStack.add(i);
                    isHeader = true;
                    break;
                }
            }
            return isHeader;
        }

        //compute the section index depending upon on the begining and end row of each section.
        public int computeSectionIndex(int position) {
            for (int i = 0; i < positionOfHeaderInSection.length; i++) {

                // Row positions lie strictly after the header and up to the last row, so a header
                // position matches no section and falls through to 0.
                if (position > positionOfHeaderInSection[i] && position <= positionOfRowInSection[i]) {
                    return i;
                }
            }
            return 0;
        }

        //compute the row index for each section by substarcting the row value from header position of that section.
        public int computeRowIndex(int position) {
            for (int i = 0; i < positionOfHeaderInSection.length; i++) {
                if (position > positionOfHeaderInSection[i] && position <= positionOfRowInSection[i]) {
                    // Subtracts the header and one more so the first row after a header is row 0;
                    // position 4 with the header at 3 gives 0.
                    return position - positionOfHeaderInSection[i] - 1;
                }
            }
            return 0;
        }


        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // Built before the header check, but it reaches the Delegate only for row positions.
            UIIndexPath indexPath = UIIndexPath.indexPathForRowInSection(computeRowIndex(position), computeSectionIndex(position));

            if (!isSectionHeader(position)) {

                // The table's delegate must implement this sectioned Delegate; the base
                // tableview_didSelectRowAtIndexPath is not called for sectioned lists.
                Delegate sectionedDelegate = (Delegate) tableViewRef.get().delegate();
                sectionedDelegate.sectionedtableview_didSelectRowAtIndexPath(tableViewRef.get(), indexPath);
            }
        }

    }

    public interface Delegate extends UITableView.Delegate {
        void sectionedtableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath);
    }

    /**
     * Row cells still come from tableview_cellForRowAtIndexPath of the base interface, given rows
     * numbered within their section.
     */
    public interface Datasource extends UITableView.Datasource {
        public int sectionedtableView_numberOfSections();

        public int getSectionRowSize(int section);

        public UITableViewCell sectionedtableView_getHeaderCellForSection(UITableView tableView, UIIndexPath indexPath, View reuseCellView);

    }

}
