/*
 * Runs a synchronization as a chain of phases dispatched by startSynchronizing: setting up each
 * module's record structure, pulling changed and deleted records per module, pushing locally
 * changed records, then finishing. Each step handles one module, one page or one record, then
 * calls startSynchronizing again, often from an AsyncTask's onPostExecute, so requests go out one
 * at a time. controllerState and the index counters are the shared cursor that carries progress
 * between these calls. The chain ends in synchronizeDone, which returns sync_done to the caller
 * and closes the screen.
 */
package com.vtiger.apps.gvtigerpro.controllers.homeview;

import android.os.AsyncTask;

import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.common.ResultSet;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.common.VT;
import com.vtiger.apps.gvtigerpro.manager.StoreManager;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.companydetails.CompanyDetailsModel;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.controllers.UIViewController;

import java.util.List;
import java.util.Map;

/**
 * Class : SyncViewController
 * <p>
 * Synchronize with the vtiger Web Server 
 */
public class SyncViewController extends UIViewController {
	
	/**
	 * Phases run in this order; each phase switches to the next once its counter passes the last
	 * module.
	 */
	private static final int STATE_SETUP = 1;
	private static final int STATE_PULL = 2;
	private static final int STATE_PUSH = 3;
	private static final int STATE_DONE = 4;
	
	int controllerState;
	List<ModuleModel> modules;
	
	/**
	 * Per-phase module indexes, which only ever increase; the pull phase can stay on one module
	 * for several pages before moving on.
	 */
	int setupIndexCounter = 0;
	int pullIndexCounter = 0;
	int pushIndexCounter = 0;
	
	/**
	 * Push cursor within the current module: the last _offlineid picked, reset to 0 when moving to
	 * the next module.
	 */
	Long recordIndexCounter = new Long(0);
	
	// ------------------------------------------------------------------
	// UIViewController Life Cycle methods
	// ------------------------------------------------------------------
	
	/**
	 * Called just before the view controller's view is about to be added to a view hierarchy and displayed
	 */
	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		
		// Keeps the screen from locking during the sync; synchronizeDone reverts this.
		avoidScreenLock();
		boolean forceSync = getIntent().getBooleanExtra("force", false);
		this.modules = ModuleModel.models();
		LoginModel login = LoginModel.activeLogin();
		// Sync only when forced, right after login, or when due. Otherwise go straight to DONE,
		// which still sets sync_done and finishes.
		if (forceSync || login.shouldSyncAfterLogin() || login.isTimeForSync(ModuleModel.lastSyncTimeMax())) {
			this.controllerState = STATE_SETUP;
		}
		else
			this.controllerState = STATE_DONE;
		
		startSynchronizing();
	}
	
	// ------------------------------------------------------------------
	// Synchronize implementation
	// ------------------------------------------------------------------
	
	protected void startSynchronizing() {
		// Offline overrides any state, so the screen finishes at once and still returns sync_done.
		if (LoginModel.activeLogin().isOffline())
			this.controllerState = STATE_DONE;
		
		CompanyDetailsModel company = CompanyDetailsModel.activeModel();
		if (company.appCustomized())	
			progressview_show(company.organizationName(), "");
		else
			progressview_show(TR.translate("Vtiger"), "");
		
		// Any state other than SETUP, PULL or PUSH, including DONE, finishes the screen.
		switch (this.controllerState) {
			case SyncViewController.STATE_SETUP:
				synchronizeSetup();
				break;

			case SyncViewController.STATE_PULL:
				synchronizePull();
				break;
			
			case SyncViewController.STATE_PUSH:
				synchronizePush();
				break;

			default:
				synchronizeDone();
				break;
		}
	}
	
	protected void synchronizeProgress(String title, String message) {
		progressview_update(title+"\n"+message);
	}
	
	protected void synchronizeSetup() {
		progressview_show(TR.translate("Offline Setup"), "");
		// Modules already set up offline return null in the background and are skipped; the others
		// fetch their grouped structure and save it.
		if(this.setupIndexCounter < this.modules.size()){
			final ModuleModel module = this.modules.get(this.setupIndexCounter);
			progressview_update(module.label());
			new AsyncTask<ModuleModel, Void, ModuleRecordModel>() {

				@Override
				protected ModuleRecordModel doInBackground(ModuleModel... params) {
					ModuleModel module = params[0];
					ModuleRecordModel structure = null;
					if (module.isOfflineSetup())
						return null;
					structure = module.prepareRecordModelWithStructure(false);
					VtigerManager vtigerManager = VtigerManager.defaultManager();
					return vtigerManager.fetchRecordWithGrouping(structure);
				}
				
				@Override
				protected void onPostExecute(ModuleRecordModel result) {
					super.onPostExecute(result);
					if (result != null) {
						result.saveStructure();
					}
					// The counter advances whether or not a structure was saved, so a failed fetch
					// is not retried.
					setupIndexCounter++;
					startSynchronizing();
				}
				
			}.execute(module);
		}
		else {
			this.controllerState = STATE_PULL;
			startSynchronizing();
		}
		
	}
	
	protected void synchronizePull() {
		progressview_show(TR.translate("Synchronizing"), "");
		if(this.pullIndexCounter < this.modules.size()) {
			final ModuleModel module = this.modules.get(this.pullIndexCounter);
			progressview_update(module.label());
			
			// Modules with a sync limit of 0 are not pulled and are passed over at once.
			if (module.syncRecordsLimit() != 0)		// get only when sync limit is other than 0
				new AsyncTask<ModuleModel, Void, Map<String, Object>>() {
	
					@Override
					protected Map<String, Object> doInBackground(ModuleModel... params) {
						ModuleModel module = params[0];
						VtigerManager wsm = VtigerManager.defaultManager();
						return wsm.syncModuleRecords(module);
					}
					
					@Override
					protected void onPostExecute(Map<String, Object> modified) {
						super.onPostExecute(modified);
						if(pullIndexCounter < modules.size()){
							final ModuleModel module = modules.get(pullIndexCounter);
							try {
								List<ModuleRecordModel> updatedRecords = (List<ModuleRecordModel>)modified.get("updated"); 
								List<String> deletedRecords = (List<String>)modified.get("deleted");
								// Updated records are saved locally and deleted ids are removed;
								// the token and next-page marker returned by the server are stored
								// for the next request.
								for (ModuleRecordModel record : updatedRecords) {
									record.save();
								}
								// A page with more than 95 updated records triggers a
								// garbage-collection hint.
								if (updatedRecords.size() > 95) {
									System.gc();
								}
								for (String recordId : deletedRecords) {
									module.deleteRecordModelWithId(recordId);
								}
								module.syncModel.setNextToken((String)modified.get("nextSyncToken"));
								module.syncModel.setNextPage((String)modified.get("nextPage"));
								module.syncModel.recordsUpdated(updatedRecords.size());
								module.syncModel.recordsDeleted(deletedRecords.size());
								
								// The same module stays current, and its next page is fetched on
								// the next pass, until there is no next page or the processed
								// record count reaches the module's sync limit.
								boolean moveToNext = !module.syncModel.hasNextPage();
								moveToNext = moveToNext || module.syncModel.recordsProcessingLimitReached(module.syncRecordsLimit());
								
								if (moveToNext) { 
									// When no sync token is stored, the current time is recorded
									// as the module's last sync time instead.
									if (module.updateSyncToken() == false)
										module.updateLastSyncTime(new Long(System.currentTimeMillis()));
									pullIndexCounter++;
								}
										
							}
							catch (NullPointerException e) {
								Log.msg("SyncViewController ", e.getMessage());
								// No result (server unreachable): go on with the next module.
								pullIndexCounter++;
							}
							if (modified != null)
								modified.clear();
						}
						startSynchronizing();
					}
					
				}.execute(module);
			else {
				pullIndexCounter++;
				startSynchronizing();
			}
		}
		else {
			this.controllerState = STATE_PUSH;
			startSynchronizing();
		}
		
	}
	
	protected void synchronizePush() {
		progressview_show(TR.translate("Updating Server"), "");
		if(this.pushIndexCounter < this.modules.size()) {
			final ModuleModel module = this.modules.get(this.pushIndexCounter);
			// Only modules allowed to sync push records, and each pass sends at most one record.
			if (module.syncRecordsLimit() != 0) {
				// push for modules that are allowed for syncing
				StoreManager offline = StoreManager.defaultStore();
				// Finds the next local record after the cursor that is either new (its id is the
				// module id followed by x0) or flagged as modified. Example: with records 3 and 8
				// pending, the passes pick 3, then 8, then find no row, which moves on to the next
				// module.
				ResultSet rs = offline.execute(String.format("SELECT _offlineid FROM %s WHERE (id LIKE '%sx0' or _offlineModified=1) AND _offlineid > ? LIMIT 1", module.offlineTableName(), module.moduleId()), new Object[] {this.recordIndexCounter});
				if (rs.next()) {
					this.recordIndexCounter = rs.getLong("_offlineid");
					ModuleRecordModel record = module.prepareRecordModelWithStructure(true);
					if (record.retrieveValuesWithOfflineId(recordIndexCounter)) {
						progressview_update(module.label());
						new AsyncTask<ModuleRecordModel, Void, Void> () {
							@Override
							protected Void doInBackground(ModuleRecordModel... params) {
								ModuleRecordModel record = params[0];
								VtigerManager wsm = VtigerManager.defaultManager();
								wsm.saveModuleRecord(record);
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								// The callback re-enters the state machine, which runs the query
								// again from the advanced cursor.
								synchronizePushCallback();
							}
							
						}.execute(record); 
					} else {
						// Skip a record whose values cannot be loaded: the next query already
						// moves past it.
						synchronizePushCallback();
					}
				} else {
					this.pushIndexCounter++;
					// The cursor is reset so the next module's query starts from its first record.
					this.recordIndexCounter = new Long(0);
					synchronizePushCallback();
				}
				rs.close();
			}
			else {
				this.pushIndexCounter++;
				synchronizePushCallback();
			}
		}
		else {
			// No module at all: finish.
			synchronizePushCallback();
		}
	}
	
	protected void synchronizePushCallback() {
		// Push ends once every module index has been passed; otherwise the same phase runs again.
		if(this.pushIndexCounter >= this.modules.size()) {
			this.controllerState = STATE_DONE;
		}
		startSynchronizing();
	}
	
	protected void synchronizeDone() {
		revertScreenLock();
		progressview_hide();
		// HomeViewController reloads on sync_done for its sync_start request.
		setResult(VT.activity.sync_done);
		finish();
		System.gc();
	}

}
