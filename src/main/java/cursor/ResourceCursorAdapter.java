/*
 * Abstract CursorAdapter that stores a layout id, a drop-down layout id and a LayoutInflater for
 * subclasses.
 */
package cursor;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.cursoradapter.widget.CursorAdapter;

public 
abstract class ResourceCursorAdapter 
extends CursorAdapter {

    public
    int layout;
    public
    int dropDownLayout;

    public
    LayoutInflater inflater;
    
    @Deprecated
    public
    ResourceCursorAdapter(Context context, int layout) {
        // Starts with no cursor.
        super(context, null);
        // dropDownLayout starts equal to layout until a caller changes it.
        this.dropDownLayout = this.layout = layout;
        this.inflater = (LayoutInflater)  context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
}
