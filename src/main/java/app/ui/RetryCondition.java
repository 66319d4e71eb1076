package app.ui;

import app.model.Condition;

public final class RetryCondition implements Condition {
    public final int type;
    public final PullLoadState owner;

    public RetryCondition(PullLoadState owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final boolean check() {
        boolean finished = true;
        switch (type) {
            case 0: {
                // Type 0 starts loading at most once and always returns false.
                if (!owner.started) {
                    owner.started = true;
                    owner.load();
                }
                return false;
            }
            default: {
                // Other types load and return true when active. When inactive, they return false
                // without loading.
                if (owner.active) {
                    owner.load();
                } else {
                    finished = false;
                }
                return finished;
            }
        }
    }
}
