package app.lanviro.nip55;

public final class R {
    private R() {}
}
