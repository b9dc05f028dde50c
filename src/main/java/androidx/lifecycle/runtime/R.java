package androidx.lifecycle.runtime;

public final class R {

    private R() {
        // Not instantiable.
    }

    public static final class id {
        private id() {
            // Not instantiable.
        }

        public static int view_tree_lifecycle_owner = 2131231114;
    }
}
