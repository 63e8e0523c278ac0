/*
 * Declares an empty controller class with no fields or methods.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.common.editview;

public class ModuleEditViewPicklistActionController {
}
