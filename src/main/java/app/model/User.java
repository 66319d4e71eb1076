/*
 * User profile record with private fields behind getters and setters. Identity is the uid: equals
 * and hashCode look at nothing else. Voice data is a JSON object from which getVoiceName and
 * getVoiceDuration read entries. toString masks both password fields, and static helpers map a
 * visibility status code to a display label.
 */
package app.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final
class User implements Serializable {

    /**
     * Visibility status codes passed to the static label helpers; only DELETED gets its own text
     * there.
     */
    public static final int VISIBILITY_STATUS_OK = 0;

    public static final int VISIBILITY_STATUS_DELETED = 1;

    public static final int VISIBILITY_STATUS_INVISIBLE = 2;

    /**
     * Gender codes for the gender field, which is a boxed Integer and may be null.
     */
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;

    private long uid;
    private String nickname; 
    /**
     * toString never prints pwd or pwdConfirm; it shows only whether each one is set.
     */
    private String pwd;
    private String pwdConfirm;
    private String avatar; 
    private Integer gender;
    private Date birthday;

    /**
     * albums is a single String, not a collection.
     */
    private String albums;//相册
    private String slogan; 
    private String video;
    /**
     * Expected to hold the name and duration entries that the voice getters read.
     */
    private JSONObject voice; //语音

    /** 是否允许加好友 */
    private Integer canFriend;
    /** 是否允许陌生人私信 */
    private Integer canStrangerTalk;

    /** 认证信息 */
    private Integer certification;

    private Integer mutualConcern;

    /** 用户获得的点赞数 */
    private Integer likeCount;
    /** 好友数 */
    private Long friendCount, 
    /** 关注数 */
            concernCount, 
    /** 粉丝数 */
            fanCount;

    private JSONArray latestPostImages;

    /** 是否是自己的好友 */
    private boolean friend,
    /** 自己是否关注了此用户 */
                    concerned,
    /** 用户是否在黑名单中 */
                    blacklist;

    /**
     * A null voice gives null. If voice has no name entry, getString throws JSONException, which
     * is rethrown as RuntimeException.
     */
    public 
    String getVoiceName() {
        var voice = getVoice();
        try {
            return voice == null ? null : voice.getString("name");
        } catch(JSONException e) {
            // 如果没有 name
            throw new RuntimeException(e);
        }
    }

    /**
     * Rounds duration up to whole units: 2.1 becomes 3 and 3.0 stays 3. A null voice gives 0, and
     * a missing duration entry throws RuntimeException.
     */
    public 
    int getVoiceDuration() {
        var voice = getVoice();
        try {
            return voice == null ? 0 : 
                (int) Math.ceil(voice.getDouble("duration"));
        } catch(JSONException e) {
            // 如果没有 duration
            throw new RuntimeException(e);
        }
    }

    @Override
    public 
    int hashCode() {
        // Boxes uid to Long, whose hash is (int)(uid ^ uid >>> 32); for example, uid 5 hashes to
        // 5.
        return Objects.hashCode(uid);
    }

    @Override
    public 
    boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        // instanceof accepts any User; null fails here and returns false.
        if(!(o instanceof User)) {
            return false;
        }
        // Compares uid with the other user's getter value; both are long, so this compares values.
        return uid == ((User) o).getUid();
    }

    @Override 
    public 
    String toString() {
        // Password fields appear as *** when set and null otherwise, so their values are not
        // printed.
        return "User{" + 
                "uid=" + uid + ", " +  
                "nickname=\'" + nickname + '\'' + ", " + 
                "pwd=" + (pwd == null ? null : "***") + ", " + 
                "pwdConfirm=" + (pwdConfirm == null ? null : "***") + ", " +
                "avatar=\'" + avatar + '\'' + ", " + 
                "gender=" + gender + ", " + 
                "birthday=" + birthday + ", " +
                "albums=\'" + albums + '\'' + ", " +
                "slogan=\'" + slogan + '\'' + ", " + 
                "video=\'" + video + '\'' + ", " +
                "voice=" + voice + ", " +
                "canFriend=" + canFriend + ", " +
                "canStrangerTalk=" + canStrangerTalk + ", " +
                "certification=" + certification + ", " +
                "mutualConcern=" + mutualConcern + ", " +
                "likeCount=" + likeCount + ", " +
                "friendCount=" + friendCount + ", " +
                "concernCount=" + concernCount + ", " +
                "fanCount=" + fanCount + ", " +
                "friend=" + friend + ", " +
                "concerned=" + concerned + ", " +
                "blacklist=" + blacklist + '}';
    }

    /** 返回不可见状态的提示文本 */
    public static 
    String getVisibilityExceptionStr(int status) {
        // Any status other than DELETED, including VISIBILITY_STATUS_OK, yields the invisible
        // label.
        return status == VISIBILITY_STATUS_DELETED ? "「已注销」" : "「不可见」";
    }

    /** 返回带 @ 的不可见状态提示文本 */
    public static 
    String getVisibilityExceptionStrWithAt(int status) {
        // Makes the same choice as getVisibilityExceptionStr, with @ included in the label.
        return status == VISIBILITY_STATUS_DELETED ? "「@已注销」" : "「@不可见」";
    }

    public
    String getAlbums() {
        return albums;
    }

    public
    void setAlbums(String albums) {
        this.albums = albums;
    }

    public
    JSONArray getLatestPostImages() {
        return latestPostImages;
    }

    public
    void setLatestPostImages(JSONArray latestPostImages) {
        this.latestPostImages = latestPostImages;
    }

    /**
     * Boxed certification value; null when never set.
     */
    public
    Integer getCertification() {
        return certification;
    }

    public
    void setCertification(Integer certification) {
        this.certification = certification;
    }

    public
    boolean isBlacklist() {
        return blacklist;
    }

    public
    void setBlacklist(boolean blacklist) {
        this.blacklist = blacklist;
    }

    /**
     * uid drives equals and hashCode. Changing it while this user is in a HashSet or is a map key
     * strands the entry.
     */
    public
    long getUid() {
        return uid;
    }

    public
    void setUid(long uid) {
        this.uid = uid;
    }

    public
    String getNickname() {
        return nickname;
    }

    public
    void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Returns the raw value that toString hides.
     */
    public
    String getPwd() {
        return pwd;
    }

    public
    void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public
    String getPwdConfirm() {
        return pwdConfirm;
    }
    
    public
    void setPwdConfirm(String pwdConfirm) {
        this.pwdConfirm = pwdConfirm;
    }

    public
    String getAvatar() {
        return avatar;
    }

    public
    void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public
    Integer getGender() {
        return gender;
    }

    public
    void setGender(Integer gender) {
        this.gender = gender;
    }

    /**
     * Returns the stored Date reference itself, so mutating it changes this user.
     */
    public
    Date getBirthday() {
        return birthday;
    }

    public
    void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public
    String getSlogan() {
        return slogan;
    }

    public
    void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public
    String getVideo() {
        return video;
    }

    public
    void setVideo(String video) {
        this.video = video;
    }

    public
    JSONObject getVoice() {
        return voice;
    }

    /**
     * getVoiceName and getVoiceDuration read this object directly, so replacing it changes their
     * results.
     */
    public
    void setVoice(JSONObject voice) {
        this.voice = voice;
    }

    public
    Integer getCanFriend() {
        return canFriend;
    }

    public
    void setCanFriend(Integer canFriend) {
        this.canFriend = canFriend;
    }

    public
    Integer getCanStrangerTalk() {
        return canStrangerTalk;
    }

    public
    void setCanStrangerTalk(Integer canStrangerTalk) {
        this.canStrangerTalk = canStrangerTalk;
    }

    public
    Integer getMutualConcern() {
        return mutualConcern;
    }

    public
    void setMutualConcern(Integer mutualConcern) {
        this.mutualConcern = mutualConcern;
    }

    /**
     * The counts are boxed Long and return null when never set; unboxing that result throws
     * NullPointerException.
     */
    public
    Long getFriendCount() {
        return friendCount;
    }

    public
    void setFriendCount(Long friendCount) {
        this.friendCount = friendCount;
    }

    public
    Long getConcernCount() {
        return concernCount;
    }

    public
    void setConcernCount(Long concernCount) {
        this.concernCount = concernCount;
    }

    public
    Long getFanCount() {
        return fanCount;
    }

    public
    void setFanCount(Long fanCount) {
        this.fanCount = fanCount;
    }

    public
    Integer getLikeCount() {
        return likeCount;
    }

    public
    void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    /**
     * friend, concerned and blacklist are primitives, so they read false until set.
     */
    public
    boolean isFriend() {
        return friend;
    }

    public
    void setFriend(boolean friend) {
        this.friend = friend;
    }

    public
    boolean isConcerned() {
        return concerned;
    }

    public
    void setConcerned(boolean concerned) {
        this.concerned = concerned;
    }
    
}
