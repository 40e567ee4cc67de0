package app.lanviro.system;

public final class R {
    private R() {}
}
