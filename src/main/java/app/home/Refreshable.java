/*
 * A contract for pages that reload their content on demand through refresh().
 */
package app.home;

public interface Refreshable {

    void refresh();
}
