package app.home;

/**
 * A result tab of SearchActivity. The tab on screen searches the typed text at once; the other
 * tabs only keep it as their keyword and search when they are shown.
 */
public interface TextListener {
    void clear();

    void setKeyword(String keyword);

    void search(String keyword);
}
