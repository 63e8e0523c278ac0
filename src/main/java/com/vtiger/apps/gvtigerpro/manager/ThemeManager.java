/*
 * Keeps one app-wide theme choice, applies it to activities as they are created, and switches
 * themes by restarting the current activity.
 */
package com.vtiger.apps.gvtigerpro.manager;

import android.app.Activity;
import android.content.Intent;

import com.vtiger.apps.gvtigerpro.R;

public class ThemeManager{

    public final static int BLACK_BACKGROUND_THEME = R.style.Theme_BlackBackGround;
    public final static int WHITE_BACKGROUND_THEME = R.style.Theme_WhiteBackGround;
    /**
     * Held in static memory only, so it goes back to the black theme when the process restarts.
     */
    private static int CURRENT_ACTIVE_THEME = BLACK_BACKGROUND_THEME;

    public static void changeToTheme(Activity activity, int theme){
        CURRENT_ACTIVE_THEME = theme;
        // The finished activity is replaced by a new instance of the same class, which picks up
        // the new theme when it calls onActivityCreateSetTheme().
        activity.finish();

        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    /**
     * setTheme() must run in onCreate before the layout is inflated; any value other than the
     * white theme falls back to black.
     */
    public static void onActivityCreateSetTheme(Activity activity){
        switch(CURRENT_ACTIVE_THEME){
            case  WHITE_BACKGROUND_THEME:
                activity.setTheme(R.style.Theme_WhiteBackGround);
                break;
            default:
                activity.setTheme(R.style.Theme_BlackBackGround);
        }
    }

    public static int getCurrentTheme(){
        return CURRENT_ACTIVE_THEME;
    }
}
