package app.lanviro.parser

/**
 * The parser bundle the app is allowed to execute.
 */
object ParserBundle {
    const val ASSET = "lanviro-parser.js"
    /**
     * Compared with the sha256 of the bundle's text before evaluation. A mismatch fails the queue
     * and destroys the host.
     */
    const val SHA256 = "610a8ba89a112d211aa7976eba9132fb082504bf7e53ff3d43cc1968eb77d8e3"

    // PDF assets the page may request through the bridge, each with the
    // sha256 its contents must match.
    val PDF_ASSETS: Map<String, String> =
        mapOf(
            "pdf.min.mjs" to "44ec6f011027ee77791386b66c14876a5fc29e20bf0433c07c6726fff7212b72",
            "pdf.worker.min.mjs" to "bd88805178a26c729db8c0107a5b630cb900ec070f4d8c7529a3e45530afd41d",
            "pdf-runner.mjs" to "698b7a9153a38d1a66418d46e3e8cd3f2d99380c124f5bb94bbefe3b59503db2",
        )
}
