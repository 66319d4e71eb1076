/*
 * Wraps a User so that equality and hashing follow its uid; only exact UserKey instances match.
 * user must be non-null on both sides.
 */
package app.model;

import java.util.Objects;

public final 
class UserKey {
    
    public User user;

    @Override
    public 
    boolean equals(Object o) {
        if(o == this) {
            return true;
        }
        if(o == null || o.getClass() != UserKey.class) {
            return false;
        }
        var rsh = (UserKey) o;
        return rsh.user.getUid() == user.getUid();
    }

    @Override
    public 
    int hashCode() {
        return Objects.hashCode(user.getUid());
    }
    
}
