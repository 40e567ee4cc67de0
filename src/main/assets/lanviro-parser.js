// Placeholder for the parser bundle that the app's JavaScript side builds; the real one is pinned by sha256 in ParserBundle, so this one is refused.
