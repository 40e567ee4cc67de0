package app.lanviro.keystore;

public final class R {
    private R() {}
}
