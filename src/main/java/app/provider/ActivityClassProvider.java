package app.provider;

/**
 * An activity that DYApplication files under a group, so that finishActivitiesOf(group) closes
 * it. The group is provideActivityClass(), or when that is null the first interface the activity
 * implements that extends this one.
 */
public interface ActivityClassProvider {
    Class<?> provideActivityClass();
}
