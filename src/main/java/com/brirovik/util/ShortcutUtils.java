/*
 * Broadcasts the launcher's install-shortcut request for the calling activity, taking its name and
 * icon from resource ids.
 */
package com.brirovik.util;

import android.app.Activity;
import android.content.Intent;

/**
 * 桌面快捷方式
 */
public class ShortcutUtils {

	/**
	 * 描述：请桌面为该Activity建立快捷方式
	 */
	public static void createShortCut(Activity activity, int iconRes, int nameRes) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(nameRes));
		// Asks the launcher not to add a second copy when a shortcut with this name already
		// exists.
		shortcut.putExtra("duplicate", false);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(activity, activity.getClass());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, iconRes));
		activity.sendBroadcast(shortcut);
	}
}
