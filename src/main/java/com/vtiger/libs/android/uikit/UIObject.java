/*
 * An empty class that adds no members to Object.
 */
package com.vtiger.libs.android.uikit;

public class UIObject
{
}
