package app.home;

/**
 * A page of the home screen. The home screen shows one page at a time and tells the page when it
 * is shown or hidden, since hide and show of a fragment transaction reach no lifecycle method.
 */
public abstract class VisibilityAwareFragment extends TransitionFragment {

    public abstract void onBecameVisible();

    public abstract void onBecameHidden();
}
