/*
 * Exposes a boxed sequence number, which an implementation may leave null.
 */
package app.model;

public
interface Sequenced {
    
    Integer getSeq();
    
}
