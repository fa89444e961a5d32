/*
 * Defines a fixed list of twelve extractor-client profiles covering seven player clients. Most
 * player clients appear twice: a plain form and a variant that adds the extractor arg
 * "player_skip=webpage,configs" and is otherwise identical. Web profiles pair a browser user agent
 * with Referer and Origin headers from one of the two shared maps. App profiles carry only a user
 * agent. android_vr, tv and ios_embedded rely on the data class defaults for user agent and
 * headers.
 */
package com.evrario.pitchplay.data.download

object ClientProfiles {
    /**
     * Shared by both "web" profiles, so the plain and skip variants always send the same
     * desktop-site Referer and Origin.
     */
    private val desktopWebHeaders = mapOf(
        "Referer" to "https://www.youtube.com/",
        "Origin" to "https://www.youtube.com/",
    )

    /**
     * Shared by both "mweb" profiles; these point at the mobile site to match the iPhone Safari
     * user agent they are paired with.
     */
    private val mobileWebHeaders = mapOf(
        "Referer" to "https://m.youtube.com/",
        "Origin" to "https://m.youtube.com/",
    )

    /**
     * The id is the only field that is unique per profile, because each plain/skip pair shares a
     * playerClient value. User-agent strings are repeated as literals within each pair. Editing
     * one of them without its partner would make the two variants differ in more than the
     * extractor arg.
     */
    val defaults: List<ClientProfile> = listOf(
        ClientProfile(
            id = "mweb",
            displayName = "Mobile Web",
            playerClient = "mweb",
            userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 18_1 like Mac OS X) " +
                "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.1 Mobile/15E148 Safari/604.1",
            extraHttpHeaders = mobileWebHeaders,
        ),
        ClientProfile(
            id = "mweb_skip_webpage",
            displayName = "Mobile Web + Skip webpage",
            playerClient = "mweb",
            userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 18_1 like Mac OS X) " +
                "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.1 Mobile/15E148 Safari/604.1",
            extraExtractorArgs = listOf("player_skip=webpage,configs"),
            extraHttpHeaders = mobileWebHeaders,
        ),
        ClientProfile(
            id = "web",
            displayName = "Chrome Web",
            playerClient = "web",
            userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/127.0.0.0 Safari/537.36",
            extraHttpHeaders = desktopWebHeaders,
        ),
        ClientProfile(
            id = "web_skip_webpage",
            displayName = "Chrome Web + Skip webpage",
            playerClient = "web",
            userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/127.0.0.0 Safari/537.36",
            extraExtractorArgs = listOf("player_skip=webpage,configs"),
            extraHttpHeaders = desktopWebHeaders,
        ),
        ClientProfile(
            id = "ios",
            displayName = "iPhone App",
            playerClient = "ios",
            userAgent = "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 18_1 like Mac OS X)",
        ),
        ClientProfile(
            id = "ios_skip_webpage",
            displayName = "iPhone App + Skip webpage",
            playerClient = "ios",
            userAgent = "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 18_1 like Mac OS X)",
            extraExtractorArgs = listOf("player_skip=webpage,configs"),
        ),
        ClientProfile(
            id = "android",
            displayName = "Android App",
            playerClient = "android",
            userAgent = "com.google.android.youtube/19.44.38 (Linux; U; Android 15) gzip",
        ),
        ClientProfile(
            id = "android_skip_webpage",
            displayName = "Android App + Skip webpage",
            playerClient = "android",
            userAgent = "com.google.android.youtube/19.44.38 (Linux; U; Android 15) gzip",
            extraExtractorArgs = listOf("player_skip=webpage,configs"),
        ),
        ClientProfile(id = "android_vr", displayName = "Android VR", playerClient = "android_vr"),
        ClientProfile(id = "tv", displayName = "YouTube TV", playerClient = "tv"),
        ClientProfile(
            id = "tv_skip_webpage",
            displayName = "YouTube TV + Skip webpage",
            playerClient = "tv",
            extraExtractorArgs = listOf("player_skip=webpage,configs"),
        ),
        ClientProfile(
            id = "ios_embedded",
            displayName = "Embedded iOS",
            playerClient = "ios_embedded",
        ),
    )
}
