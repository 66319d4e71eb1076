package app.ui;

import app.model.Condition;

public final class RetryCondition implements Condition {
    public final int type;
    public final PostMenu owner;

    public RetryCondition(PostMenu owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final boolean check() {
        boolean finished = true;
        switch (type) {
            case 0: {
                // Type 0 (a touch on the shadow) starts hiding the menu at most once and always
                // returns false, so the shade waits for the hiding animation.
                if (!owner.visible) {
                    owner.visible = true;
                    owner.hide();
                }
                return false;
            }
            default: {
                // Other types (back) hide the menu and return true while it is shown. Otherwise
                // they return false without hiding.
                if (owner.shown) {
                    owner.hide();
                } else {
                    finished = false;
                }
                return finished;
            }
        }
    }
}
