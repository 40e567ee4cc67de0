package app.lanviro.share;

public final class R {
    private R() {}

    public static final class style {
        public static int Lanviro_Share = 2131820855;
        private style() {}
    }
}
