package cursor;

import android.database.Cursor;
import android.view.View;
import android.widget.Filter;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * The client must be a CursorAdapter. Every callback casts it and throws ClassCastException
 * otherwise.
 */
public final class CursorFilter extends Filter {
    
    public 
    CursorFilterClient client;
    
    public interface
    CursorFilterClient {
    }
    
    public CursorFilter(CursorFilterClient client) {  
        this.client = client; 
    }

    @Override
    public
    FilterResults performFiltering(CharSequence constraint)  {
        var val = (CursorAdapter) client;
        String filterConstraintString = constraint == null ? "" : constraint.toString();

        Cursor cr = null;
        // The adapter decides whether a query runs (a suggestions adapter only while its search
        // view and window are visible); otherwise the result is empty.
                try { 
                    cr = val.runQueryOnBackgroundThread(
                            filterConstraintString); 
                    if(cr != null) {
                        // 在过滤线程中预先触发游标的查询
                        cr.getCount(); 
                    }
                } catch(RuntimeException e) {
                    // Any runtime failure of the query is reported as an empty result rather than
                    // thrown to the filter.
                    if(cr != null && cr != val.getCursor()) {
                        cr.close();
                    }
                    cr = null;
                }
        FilterResults fr = new FilterResults();

        if(cr == null) {
            fr.count = 0;
            fr.values = null;
        } else {
            fr.count = cr.getCount();
            fr.values = cr;
        } 
        return fr;
    }
    
    @Override
    public 
    void publishResults(CharSequence constraint,
            FilterResults results) {
        Cursor old = ((CursorAdapter) client).getCursor();

        // Null values, from an empty or failed filter, leave the current cursor in place.
        if(results.values != null) {

            var cr = (Cursor) results.values;
            // A cursor identical to the current one is not handed to changeCursor again.
            if(cr == old) { } else {
                ((CursorAdapter) client).changeCursor(cr);
            } 
        }
    }

    @Override
    public 
    CharSequence convertResultToString(Object val) {
        var adp = (CursorAdapter) client;
        var val2 = (Cursor) val;
        return adp.convertToString(val2);
    }
    
}
