/*
 * Mutable holder for a token string, a user id, a numeric type and a nonce; toString prints all
 * four.
 */
package app.model;

public final 
class AuthToken {
    
    public String token;
    public long uid;
    public int type;
    public String nonce;

    @Override
    public 
    String toString() {
        return "AuthToken{" + 
                "token=\'" + token + '\'' + ", " + 
                "uid=" + uid + ", " + 
                "type=" + type + ", " + 
                "nonce=\'" + nonce + '\'' + '}';
    }

}
