package com.mivorio.dev706653.app1030015;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the section screens. onCreate lets the section set its content view, then makes the
 * layout's toolbar (R.id.toolbar) the action bar when the section enables it. Once the section's
 * own onCreate is done, the toolbar's colours go to onToolbarSwatchReady. When one of the
 * section's parent activities is declared in this app, the toolbar shows Up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Finds the parent a screen goes up to: the first class in its getParentClassNamesArray()
     * (fully qualified names) that this app declares as an activity, other than the screen itself.
     */
    public static class ParentChecker {
        /**
         * navigation names how the parent is reached; "material" is the toolbar's Up button, the
         * only navigation the sections use.
         */
        public boolean isReachable(Activity activity, String navigation) {
            return findParent(activity) != null;
        }

        static String findParent(Activity activity) {
            PackageManager pm = activity.getPackageManager();
            for (String name : ((MivorioActivity)activity).getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not part of this app
                }
            }
            return null;
        }
    }

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * A -1 argument tells the section to keep its own colour: the toolbar background is passed
     * only when it is a plain colour, and the text colour is left to the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1, -1);
        }
    }

    /**
     * Called by the section's onCreateOptionsMenu once it has inflated its own items. The base
     * screen adds no items of its own, so addBaseItems changes nothing; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Receives the toolbar's background and text colours, each -1 when not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * For an ad network that becomes ready after the screen was created; the sections then load
     * their banner again. The stand-in AdManager is ready at once, so the base never calls it.
     */
    public void onDelayedAdLoad() {
    }

    /** Sets the section's layout; called first thing in onCreate. */
    protected abstract void setContentView();

    /** Whether the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the activities this screen may go up to. */
    public abstract String[] getParentClassNamesArray();

    /*
     * Hooks the sections answer for analytics, a detail layout and window colouring. This app has
     * none of the three, so the base never reads them.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();
}
