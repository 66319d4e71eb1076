/*
 * Holds one post in a feed as a serializable bean with private fields behind getters and setters.
 * Equality and hashing depend on id alone, and getSeq implements Sequenced by returning the seq
 * field. Integer constants name the accepted status and type codes, including row types for
 * recommendations and bottom padding beside the post content kinds.
 */
package app.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SquarePost implements Serializable, Sequenced {
    /**
     * Attached files as raw JSON.
     */
    private JSONArray files;
    private long id;
    private Long forwardPid;
    private Integer commentCount;
    private Integer likeCount;
    private String address;
    private List<String> images;
    /**
     * cardTxtLineCount, txtLineCount and txtOpen are boxed, so they are null until set.
     */
    private Integer cardTxtLineCount;
    private Date time;
    private String activity;
    private String cover;
    /**
     * Boxed sequence value returned by getSeq; null until set.
     */
    private Integer seq;
    private User user;
    private Post[] latestComments;
    private JSONObject forwardList;
    private Object link;
    private Integer forwardCount;
    private Integer liked;
    /**
     * Primitive, so it starts at 0.
     */
    private int imageCarouseCurPosition;
    private Integer status;
    private Integer txtLineCount;
    private long uid;
    private String[] topics;
    private List<Topic> topicList;
    private int type;
    private String txt;
    private Boolean txtOpen;
    private int minImageHeight;
    private JSONObject atMap;
    private String extra;

    /**
     * Status codes as named; the status field itself is boxed and may be null.
     */
    public final static int STATUS_OK = 1;
    public final static int STATUS_PRIVATE = -2;

    /**
     * Type codes stored in type: 0 to 5 name post content kinds, while 1025, 1026 and -1 name
     * recommendation and padding rows by their constant names.
     */
    public final static int TYPE_FORWARD = 0;
    public final static int TYPE_IMAGE = 1;
    public final static int TYPE_VIDEO = 2;
    public final static int TYPE_VOICE = 3;
    public final static int TYPE_CARD = 4;
    public final static int TYPE_PLAIN_TEXT = 5;
    public final static int TYPE_REC_TOPICS = 1025;
    public final static int TYPE_REC_USERS = 1026;
    public final static int TYPE_PADDING_BOTTOM = -1;

    /**
     * Only id is compared, so two posts with the same id are equal even if their counts, text or
     * seq differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SquarePost)) return false;
        SquarePost squarePost = (SquarePost) o;
        return id == (squarePost.id);
    }

    /**
     * Prints just the identifying fields id, uid, type and seq.
     */
    @Override
    public String toString() {
        return "SquarePost{" +
                "id=" + id +
                ", uid=" + uid +
                ", type=" + type +
                ", seq=" + seq +
                '}';
    }

    public String getActivity() {
        return activity;
    }

    public String getAddress() {
        return address;
    }

    public JSONObject getAtMap() {
        return atMap;
    }

    public Integer getCardTxtLineCount() {
        return cardTxtLineCount;
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public String getCover() {
        return cover;
    }

    public String getExtra() {
        return extra;
    }

    public JSONArray getFiles() {
        return files;
    }

    public Integer getForwardCount() {
        return forwardCount;
    }

    public JSONObject getForwardList() {
        return forwardList;
    }

    public Long getForwardPid() {
        return forwardPid;
    }

    public long getId() {
        return id;
    }

    public int getImageCarouseCurPosition() {
        return imageCarouseCurPosition;
    }

    /**
     * Returns the stored list itself, so changes by the caller alter this post.
     */
    public List<String> getImages() {
        return images;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public Post[] getLatestComments() {
        return latestComments;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public Integer getLiked() {
        return liked;
    }

    public Object getLink() {
        return link;
    }

    public int getMinImageHeight() {
        return minImageHeight;
    }

    /**
     * Satisfies Sequenced; may return null.
     */
    @Override
    public Integer getSeq() {
        return seq;
    }

    public Integer getStatus() {
        return status;
    }

    public Date getTime() {
        return time;
    }

    public List<Topic> getTopicList() {
        return topicList;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getTopics() {
        return topics;
    }

    public String getTxt() {
        return txt;
    }

    public Integer getTxtLineCount() {
        return txtLineCount;
    }

    public Boolean getTxtOpen() {
        return txtOpen;
    }

    public int getType() {
        return type;
    }

    public long getUid() {
        return uid;
    }

    public User getUser() {
        return user;
    }

    /**
     * Boxes id to Long, so for id 5 the hash is 5; consistent with equals because both use only
     * id.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAtMap(JSONObject atMap) {
        this.atMap = atMap;
    }

    public void setCardTxtLineCount(Integer cardTxtLineCount) {
        this.cardTxtLineCount = cardTxtLineCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setFiles(JSONArray files) {
        this.files = files;
    }

    public void setForwardCount(Integer forwardCount) {
        this.forwardCount = forwardCount;
    }

    public void setForwardList(JSONObject forwardList) {
        this.forwardList = forwardList;
    }

    public void setForwardPid(Long forwardPid) {
        this.forwardPid = forwardPid;
    }

    /**
     * id drives equals and hashCode, so change it only while the post is not held in a hash-based
     * collection.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setImageCarouseCurPosition(int imageCarouseCurPosition) {
        this.imageCarouseCurPosition = imageCarouseCurPosition;
    }

    /**
     * Keeps the caller's list reference as given.
     */
    public void setImages(List<String> images) {
        this.images = images;
    }

    /**
     * Keeps the caller's array reference as given.
     */
    public void setLatestComments(Post[] latestComments) {
        this.latestComments = latestComments;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public void setLiked(Integer liked) {
        this.liked = liked;
    }

    public void setLink(Object link) {
        this.link = link;
    }

    public void setMinImageHeight(int minImageHeight) {
        this.minImageHeight = minImageHeight;
    }

    /**
     * Changes the value getSeq returns for Sequenced.
     */
    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setTopicList(List<Topic> topicList) {
        this.topicList = topicList;
    }

    /**
     * Keeps the caller's array reference as given.
     */
    public void setTopics(String[] topics) {
        this.topics = topics;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public void setTxtLineCount(Integer txtLineCount) {
        this.txtLineCount = txtLineCount;
    }

    public void setTxtOpen(Boolean txtOpen) {
        this.txtOpen = txtOpen;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * Stores the reference as given; null is accepted.
     */
    public void setUser(User user) {
        this.user = user;
    }
}
