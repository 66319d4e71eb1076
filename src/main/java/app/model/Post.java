/*
 * Mutable post record whose identity is its id: equals and hashCode use id only. getSeq exposes
 * seq to Sequenced callers.
 */
package app.model;

import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;

public final 
class Post implements Sequenced {

    /** 帖子 id */
    public Long id;
    /** 父帖id */
    public Long parentId;
    /** 帖子内容 */
    public String content;
    /** 层级 */
    public Integer level;
    /** 话题id */
    public Long topicId;
    /** 创建时间 */
    public Date createTime;
    /** 回复数 */
    public Integer replyCount;
    /** 转载数 */
    public Integer shareCount;
    /** 点赞数 */
    public Integer likeCount;
    /** 帖子序号 */
    public Integer seq;
    /** 是否置顶 */
    public Boolean pinned;
    /** 帖子作者 */
    public User author; 
    /** 帖子目标用户 */
    public User target;
    /** 子帖子 */
    public Post[] children;
    /** 额外信息 */
    public JSONObject extra; 

    /**
     * Returns the boxed seq, which may be null.
     */
    @Override
    public 
    Integer getSeq() {
        return seq;
    }

    @Override
    public 
    boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Post)) {
            return false;
        }
        // Requires this post's id to be non-null; if the compared post's id is null, the result is
        // false.
        return id.equals(((Post) o).id);
    }

    @Override
    public 
    int hashCode() {
        // Objects.hashCode gives 0 for a null id.
        return Objects.hashCode(id);
    }
    
}
