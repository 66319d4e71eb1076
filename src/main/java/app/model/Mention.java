/*
 * Plain mutable record of a mention: ids, type, text, time and a user.
 */
package app.model;

import java.util.Date;

public final 
class Mention {
    
    public Long id;
    public Integer type;
    public Long topicId;
    public Long postId;
    public String text;
    public Date time;

    public User user;
    
}
