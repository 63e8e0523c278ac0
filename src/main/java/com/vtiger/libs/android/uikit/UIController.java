/*
 * An empty subclass of Android's Intent, usable wherever an Intent is expected.
 */
package com.vtiger.libs.android.uikit;

import android.content.Intent;

public class UIController extends Intent{}
