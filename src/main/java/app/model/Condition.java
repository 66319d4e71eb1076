/*
 * Single no-argument boolean test, so a lambda can serve as one.
 */
package app.model;

@FunctionalInterface
public
interface Condition {
    
    boolean check();
    
}
