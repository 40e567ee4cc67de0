package app.lanviro.parser;

public final class R {
    private R() {}
}
