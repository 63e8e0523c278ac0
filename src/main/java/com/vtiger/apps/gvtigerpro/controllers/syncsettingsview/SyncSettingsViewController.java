/*
 * Lists every module returned by ModuleModel.models(), each with its sync record limit shown as a
 * badge. Tapping a module opens the limit picker for it. The module list is loaded in viewDidLoad,
 * so the row callbacks depend on that having run first.
 */
package com.vtiger.apps.gvtigerpro.controllers.syncsettingsview;

import android.graphics.Color;
import android.view.View;

import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UITableViewController;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

import java.util.List;

public class SyncSettingsViewController extends UITableViewController {
    protected List<ModuleModel> modulesList;

    @Override
    public int numberOfCellTypes() {
        return 1;
    }

    @Override
    public void viewDidLoad() {
        
        modulesList = ModuleModel.models();
        setActionBarTitle("Sync Settings");
    }

    @Override
    public int tableview_numberOfRowsInSection(UITableView tableView, int section) {
        return modulesList.size();
    }

    @Override
    public UITableViewCell tableview_cellForRowAtIndexPath(UITableView tableView, UIIndexPath indexPath, View reuseView) {
        ModuleModel module = modulesList.get(indexPath.row());
        UITableViewCell cell;
        cell = new UITableViewCell(this, UITableViewCell.Style.Badge, reuseView);
        cell.setText(modulesList.get(indexPath.row()).label());
        // a limit of 100000 stands for syncing all records
        if(module.syncRecordsLimit().longValue() != 100000L) {
            // A stored limit of 99 is shown as "100". Any other value is printed as it is, so 300
            // shows "300".
            cell.setBadgeLabel(( module.syncRecordsLimit().longValue() == 99L ) ? "100": module.syncRecordsLimit().toString(), Color.WHITE);
        } else {
            cell.setBadgeLabel("ALL", Color.WHITE);
        }
        return cell;
    }

    @Override
    public void tableview_didSelectRowAtIndexPath(UITableView tableView, UIIndexPath indexPath) {
        // The picker's positive button calls reload on its parent, which is this controller, so
        // the badge updates after a change.
        SyncSettingsEditViewQuickActionController syncSettingsQuickView =  new SyncSettingsEditViewQuickActionController(this, modulesList.get(indexPath.row()));
        syncSettingsQuickView.show();
        
    }
}
