/*
 * Mutable record of one activity: id, name, topic, cover and start and end times, with a toString
 * for logging.
 */
package app.model;

import java.util.Date;

public final 
class Activity2 {
    
    /** 活动编号 */
    public Long id; 
    /** 活动名称 */
    public String name; 
    /** 所属话题 */
    public String topic; 
    /** 活动封面 */
    public String cover;
    /** 开始时间 */
    public Date startTime;
    /** 结束时间 */
    public Date endTime;

    @Override
    public 
    String toString() {
        // Null fields print as null; dates use Date.toString, so their text follows the default
        // time zone.
        return "Activity{" + 
                "id=" + id + ", " + 
                "name=\'" + name + '\'' + ", " +
                "topic=\'" + topic + '\'' + ", " + 
                "cover=\'" + cover + '\'' + ", " + 
                "startTime=" + startTime + ", " +
                "endTime=" + endTime + '}';
    }
    
}
