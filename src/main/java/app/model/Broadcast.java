/*
 * Mutable record of one broadcast: an id, an aid, six text fields and two Integer flags, plus a
 * toString listing them for logging.
 */
package app.model;

public final 
class Broadcast {

    public Long id;
    public Long aid; 
    /**
     * The six strings share one declaration; items is a single String, not a list.
     */
    public String cover, 
                  title,
                  summary, 
                  poster,
                  path, 
                  items;
    /** 是否可忽略 */
    public Integer ignorable;
    /** 是否弹窗 */
    public Integer popup;

    @Override
    public 
    String toString() {
        // Null Integer flags and null strings print as null rather than failing.
        return "Broadcast{" + 
                "id=" + id + ", " +
                "aid=" + aid + ", " +
                "cover=\'" + cover + '\'' + ", " +
                "title=\'" + title + '\'' + ", " + 
                "summary=\'" + summary + '\'' + ", " +
                "poster=\'" + poster + '\'' + ", " + 
                "path=\'" + path +'\'' + ", " + 
                "items=\'" + items + '\'' + ", " +
                "ignorable=" + ignorable + ", " + 
                "popup=" + popup + ", " +
                "save=" + null + ", " + 
                "show=" + null + '}';
    }
    
}
