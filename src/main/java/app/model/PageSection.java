/*
 * Abstract base for a section bound to a view group found in an activity; subclasses implement
 * initView, refresh and release.
 */
package app.model;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.home.VisibilityAwareFragment;

public 
abstract class PageSection {
    
    public
    VisibilityAwareFragment status; 
    public
    ViewGroup container;
    public
    ImageView image;
    public
    TextView title;

    public 
    PageSection(Activity activity, int status) {
        this.container = (ViewGroup) activity.findViewById(status);
        // Called from this constructor, before any subclass field initializers run.
        initView();
    }

    public abstract void initView(); 
    public abstract void refresh();
    public abstract void release();
    
}
