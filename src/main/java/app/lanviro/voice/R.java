package app.lanviro.voice;

public final class R {
    private R() {}
}
