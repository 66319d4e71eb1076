/*
 * One conversation entry keyed by the other party's uid. Equality and hashing use uid alone, while
 * compareTo orders entries by sort descending and then by latest message time, newest first, so a
 * sorted list shows the highest sort first.
 */
package app.model;

import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;

public final 
class Conversation implements Comparable<Conversation> {
    
    public long uid; //对方uid
    public int type;
    /**
     * 用于会话列表的排序
     */
    public long sort;
    public int unreadCount;
    public User user;
    public Message3 latestMessage;
    public Date time;
    /** 额外信息 */
    public JSONObject extra;

    /**
     * Only uid is set; other fields keep their defaults.
     */
    public 
    Conversation(long uid) {
        this.uid = uid;
    }

    @Override
    public 
    int hashCode() {
        return Objects.hash(uid);
    }

    @Override
    public 
    boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Conversation)) {
            return false;
        }
        var c = (Conversation) o;
        return Objects.equals(uid, c.uid);
    }

    /**
     * Precondition: when sort values tie, both latestMessage objects and their time must be
     * non-null. Example: sort 5 against 3 returns -1, so the entry with 5 is placed first.
     */
    @Override
    public
    int compareTo(Conversation another) {
        var sort = this.sort;
        var anotherSort = another.sort;
        if(sort > anotherSort) {
            return -1;
        }
        if(sort < anotherSort) {
            return 1;
        }
        return latestMessage.time.getTime() >= another.latestMessage.time.getTime() ? -1 : 1;
    }

    @Override
    public 
    String toString() {
        return "Conversation{" + 
                "uid=" + uid + ", " +
                "type=" + type + ", " + 
                "sort=" + sort + ", " + 
                "unreadCount=" + unreadCount + ", " +
                "user=" + user + ", " + 
                "latestMessage=" + latestMessage + ", " +
                "time=" + time + '}';
    }
    
}
