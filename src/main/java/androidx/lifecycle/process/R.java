package androidx.lifecycle.process;

@SuppressWarnings("unused")
public final class R {
    private R() { }
    public static final class id {
        public static final int view_tree_lifecycle_owner = 0x7f0804c2;
        private id() { }
    }
}
