package com.evrario.pitchplay.data.lyrics

/**
 * Turns the raw text scraped from a Genius song page into clean,
 * ready-to-edit lyrics: drops "see Artist Live" promo lines,
 * contributor/translation chrome, read-more teasers, and bare section
 * tags, and collapses the runs of blank lines the page leaves behind.
 *
 * Only whole-line patterns are stripped.
 */
object LyricsCleanup {

    // Whole-line chrome that the page scrape tends to pull in.
    private val RX_CONTRIBUTORS =
        Regex("""^\d+\s*Contributors?\b.*$""")
    private val RX_TRANSLATIONS =
        Regex("""^Translations?$""", RegexOption.IGNORE_CASE)
    private val RX_READ_MORE =
        Regex("""^Read More\b.*$""", RegexOption.IGNORE_CASE)
    private val RX_EMBED_FOOTER =
        Regex("""^\d*Embed$""")
    private val RX_YOU_MIGHT_LIKE =
        Regex("""^You might also like\s*$""", RegexOption.IGNORE_CASE)
    private val RX_SEE_LIVE =
        Regex("""^See .* Live\b.*$""")
    private val RX_SECTION_TAG =
        Regex("""^\s*\[[^\]]+]\s*$""")
    private val RX_TITLE_LYRICS =
        Regex("""^.+ Lyrics$""")
    private val RX_GENIUS_NOISE =
        Regex(
            """^(Lyrics|Verified by .*|Produced by .*|Featuring .*|.*\d+ viewers?)$""",
            RegexOption.IGNORE_CASE,
        )

    /**
     * Cleans [raw] lyrics. Pass the song [title] to also drop a leading
     * or trailing line that merely repeats it; leave it blank to skip
     * that rule.
     */
    fun clean(raw: String, title: String = ""): String {
        if (raw.isBlank()) return ""
        val normalized = raw.replace("\r\n", "\n").replace("\r", "\n")
        // A byte-order mark is stripped only at the very start of the text.
        val lines = normalized.trimStart('\uFEFF').split("\n").map { it.trimEnd() }
        val titleKey = title.trim().lowercase()

        val kept = mutableListOf<String>()
        for (raw in lines) {
            val line = raw.trim()
            // Stays true until a non-blank line is kept, so a "Title Lyrics" header is dropped
            // only before the first lyric.
            val atStart = kept.all { it.isBlank() }
            when {
                // Checked before the chrome rules; the blank spacer keeps sections apart once
                // blank runs collapse.
                RX_SECTION_TAG.matches(line) -> kept.add("") // section tag: replace with a blank spacer
                line.isEmpty() -> kept.add("")
                RX_CONTRIBUTORS.matches(line) ||
                    RX_TRANSLATIONS.matches(line) ||
                    RX_READ_MORE.matches(line) ||
                    RX_EMBED_FOOTER.matches(line) ||
                    RX_YOU_MIGHT_LIKE.matches(line) ||
                    RX_SEE_LIVE.matches(line) ||
                    RX_GENIUS_NOISE.matches(line) ->
                    Unit // chrome anywhere in the page: drop
                // Runs after the chrome rules, so a bare "Lyrics" line is dropped anywhere, but "X
                // Lyrics" only at the start.
                atStart && RX_TITLE_LYRICS.matches(line) -> Unit // "Title Lyrics" header
                else -> kept.add(raw.trimStart())
            }
        }

        // Drop a leading line that merely repeats the song title.
        if (titleKey.isNotEmpty()) {
            val first = kept.indexOfFirst { it.isNotBlank() }
            if (first >= 0 && kept[first].trim().lowercase() == titleKey) {
                kept[first] = ""
            }
        }

        // Collapse interior blank-line runs to one; trim both ends.
        val out = mutableListOf<String>()
        // Starting true also drops every leading blank line.
        var lastBlank = true
        for (line in kept) {
            val blank = line.isBlank()
            if (blank && lastBlank) continue
            out.add(line)
            lastBlank = blank
        }
        while (out.isNotEmpty() && out.last().isBlank()) out.removeAt(out.lastIndex)

        // Drop a trailing line that repeats the title.
        if (titleKey.isNotEmpty() && out.isNotEmpty() &&
            out.last().trim().lowercase() == titleKey
        ) {
            out.removeAt(out.lastIndex)
            // Removing the title can leave blank lines at the end, so trim them again.
            while (out.isNotEmpty() && out.last().isBlank()) out.removeAt(out.lastIndex)
        }

        // Non-empty output ends with exactly one newline, e.g. ["a", "", "b"] becomes "a\n\nb\n".
        return if (out.isEmpty()) "" else out.joinToString("\n") + "\n"
    }
}
