/*
 * Maps tab and module names to drawable resources. Names are upper-cased before comparison, so
 * matching ignores case. imageForTab answers HOME and MORE itself and sends every other name to
 * imageForModule. imageForModule picks a per-module icon only under the black background theme.
 * Every other theme, and any unrecognised module, gets the star image.
 */
package com.vtiger.apps.gvtigerpro.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.vtiger.apps.gvtigerpro.R;

/**
 * Holds only static methods and no state.
 */
public class ImageManager {

	/**
	 * convenience method for converting a particular resource id to a drawable object
	 * 
	 * @param	context: context
	 * @param	resId: int id of the resource
	 * @return drawable object
	 */
	public static Drawable drawableFromResId(Context context, int resId) {
		// Resolves the id through the context's resources; an id with no resource throws
		// Resources.NotFoundException.
		return (context.getResources().getDrawable(resId));
	}

	/**
	 * returns a drawable for the image corresponding to the tab name
	 * 
	 * @param context
	 * @param tabName
	 * @return drawable
	 */
	public static Drawable imageForTab(Context context, String tabName) {

		// A null tab name throws here; "Home" and "home" both become HOME.
		tabName = tabName.toUpperCase();

		if ("HOME".equals(tabName)) {
			return drawableFromResId(context, R.drawable.home);
		} else if ("MORE".equals(tabName)) {
			return drawableFromResId(context, R.drawable.dotdotdot);
		} else {
			// The name is already upper-cased; imageForModule upper-cases it again with no effect.
			return imageForModule(context, tabName);
		}
	}

	/**
	 * method to return a drawable object for a module
	 * 
	 * @param context
	 * @param moduleName
	 * @return drawable
	 */
	public static Drawable imageForModule(Context context, String moduleName) {
		Drawable drawable = null;

		moduleName = moduleName.toUpperCase();

		// Switches on the current theme's style id; only Theme_BlackBackGround has a case, so the
		// module name matters under that theme alone.
		switch (ThemeManager.getCurrentTheme()) {
		case R.style.Theme_BlackBackGround:
			// Comparisons are exact against upper-case names: "HelpDesk" becomes HELPDESK and gets
			// the trouble tickets image, while "Accounts" gets the organisations image.
			if ("CALENDAR".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.calendar_home_screen);
			} else if ("LEADS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.leads_home_screen);
			} else if ("ACCOUNTS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.organisations_home_screen);
			} else if ("CONTACTS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.contacts_home_screen);
			} else if ("POTENTIALS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.potentials_home_screen);
			} else if ("PRODUCTS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.products_home_screen);
			} else if ("DOCUMENTS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.documents_home_screen);
			} else if ("EMAILS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.emails_home_screen);
			} else if ("HELPDESK".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.troubletickets_home_screen);
			} else if ("FAQ".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.faq_home_screen);
			} else if ("VENDORS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.vendors_home_screen);
			} else if ("PRICEBOOKS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.pricebook_home_screen);
			} else if ("QUOTES".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.quotes_home_screen);
			} else if ("PURCHASEORDER".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.purchaseorder_home_screen);
			} else if ("SALESORDER".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.sales_order_home_screen);
			} else if ("INVOICE".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.invoice_home_screen);
			} else if ("CAMPAIGNS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.campaigns_home_screen);
			} else if ("SERVICECONTRACTS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.service_contracts_home_screen);
			} else if ("SERVICES".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.services_home_screen);
			} else if ("PBXMANAGER".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.pbxmanager_home_screen);
			} else if ("ASSETS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.assets_home_screen);
			} else if ("SMSNOTIFIER".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.smsnotifier_home_screen);
			} else if ("PROJECTMILESTONE".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.project_milestone_home_screen);
			} else if ("PROJECTTASK".equals(moduleName)) {
				// Exact equality keeps PROJECTTASK and PROJECTMILESTONE from matching PROJECT,
				// whatever the branch order.
				drawable = drawableFromResId(context, R.drawable.project_task_home_screen);
			} else if ("PROJECT".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.projects_home_screen);
			} else if ("MODCOMMENTS".equals(moduleName)) {
				drawable = drawableFromResId(context, R.drawable.modcomments_home_screen);
			} else {
				// Under this theme, any module without its own icon falls back to the star.
				drawable = drawableFromResId(context, R.drawable.star);
			}
			break;
		default:
			// Under every other theme the star is returned, whatever the module name.
			drawable = drawableFromResId(context, R.drawable.star);
			break;
		}

		// Each branch above assigns drawable before this return.
		return drawable;
	}

}
