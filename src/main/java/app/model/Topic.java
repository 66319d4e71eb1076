/*
 * Topic record identified by name alone. equals and hashCode use only name, so counts, follow
 * state and attached posts do not affect lookups in sets or maps.
 */
package app.model;

import java.util.List;
import java.util.Objects;

public final class Topic {

    /** 话题名称 */
    public 
    String name;
    /** 话题封面 */
    public 
    String cover; 
    /** 话题简介 */
    public 
    String info;
    /** 关联的活动 */
    public 
    Activity2 activity; 
    /** 帖子数 */
    public 
    int postCount; 
    /** 关注此话题的人数 */
    public 
    int followCount;
    /** 是否已关注该话题 */
    public 
    boolean concern;
    /** 附带的帖子 */
    public 
    List<SquarePost> attachedPosts;

    @Override
    public 
     int hashCode() {
        // Matches equals: both use name, and a null name is allowed.
        return Objects.hash(name);
    }

    @Override
    public
    boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || Topic.class != o.getClass()) {
            return false;
        }
        var topic = (Topic) o;
        // Two topics with null names are equal.
        return Objects.equals(name, topic.name);
    }

    @Override
    public 
    String toString() {
        // Also prints the nested activity and the list of attached posts through their own
        // toString.
        return "Topic{" + 
                "name=\'" + name + '\'' + ", " +
                "cover=\'" + cover  + '\'' + ", " + 
                "info=\'" + info  +'\'' + ", " +
                "activity=" + activity + ", " +
                "postCount=" + postCount + ", " +
                "followCount=" + followCount + ", " +
                "concern=" + concern + ", " +
                "attachedPosts=" + attachedPosts + '}';
    }

}
