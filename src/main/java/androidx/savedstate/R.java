package androidx.savedstate;

 public final class R {

    private R() {
    }

    public static final class id {

        public static final int view_tree_saved_state_registry_owner;

        private id() {
        }

        static {
            view_tree_saved_state_registry_owner = 0x7f090379;
        }
    }
}
