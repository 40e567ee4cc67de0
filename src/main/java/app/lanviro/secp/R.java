package app.lanviro.secp;

public final class R {
    private R() {}
}
