package cursor;

import android.database.Cursor;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.y0_2;

/**
 * The client must be both a y0_2 and a BaseCursorAdapter. Every callback casts it and throws
 * ClassCastException otherwise.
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
        var val = (y0_2) client;
        String filterConstraintString = constraint == null ? "" : constraint.toString();

        Cursor cr = null;
        // A query runs only when val.k and its window are both visible. Otherwise the result is
        // empty.
        if(val.k.getVisibility() == View.VISIBLE) { 
            if(val.k.getWindowVisibility() == View.VISIBLE) {
                try { 
                    cr = val.h(val.l, 
                            filterConstraintString); 
                    if(cr != null) {
                        // 在过滤线程中预先触发游标的查询
                        cr.getCount(); 
                    }
                } catch(RuntimeException e) {
                    // Any runtime failure of the query is reported as an empty result rather than
                    // thrown to the filter.
                    cr = null;
                }
            }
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
        Cursor old = ((BaseCursorAdapter) client).cursor;

        // Null values, from an empty or failed filter, leave the current cursor in place.
        if(results.values != null) {

            var cr = (Cursor) results.values;
            // A cursor identical to the current one is not handed to c again.
            if(cr == old) { } else {
                ((y0_2) client).c(cr);
            } 
        }
    }

    @Override
    public 
    CharSequence convertResultToString(Object val) {
        var adp = (y0_2) client;
        var val2 = (Cursor) val;
        return adp.d(val2);
    }
    
}
