/*
 * Holds the backend endpoint URLs and the app-wide mutable settings that other classes read and
 * write, such as the ad flags, the ad unit IDs and the country code. The URLs are computed once,
 * when the companion object initializes, so a changed system property has no effect after that
 * point. The settings live in the nested Constants companion as plain static vars. Their values
 * can be changed while the app runs; BillingManager, for example, sets SHOW_ADS.
 */
package com.zenmelia.footybuzz.Utils

class Api {

    companion object {


        /**
         * JvmField exposes this to Java callers as a plain static field. The base URL and the geo
         * lookup URL are settings: the JVM system properties footybuzz.base_url and
         * footybuzz.geo_url, read once, default to the values below.
         */
        @kotlin.jvm.JvmField
        val BASE_URL: String = System.getProperty("footybuzz.base_url", "https://backend.example/public/")
        val GEO_LOOKUP: String = System.getProperty("footybuzz.geo_url", "http://ip-api.com/json")

        /**
         * Each path is appended to BASE_URL with no separator, so a base URL supplied through the
         * property needs a trailing slash. With base "x" and no slash, NEWS would become
         * "xapi/news".
         */
        val CONFIG: String = BASE_URL + "api/buzz1/config"
        val LEAGUES: String = BASE_URL + "api/leagues"
        val GAME_BY_LEAGUE_ID: String =
            BASE_URL + "api/gamesByLeagueId"
        /**
         * The literal {id} placeholder stays inside the string; nothing here fills it in.
         */
        val STANDINGS_BY_ID: String =
            BASE_URL + "api/league/tables/{id}"
        val STANDINGS_HOME: String =
            BASE_URL + "api/league/tables/home"
        val NEWS: String = BASE_URL + "api/news"

    }

    class Constants {
        companion object {

            /**
             * Defaults that hold until other code assigns new values; none of these vars is
             * synchronized.
             */
            var COUNTRY_CODE: String = "PK"
            var PREF_H = 2
            var PREF_G = 2
            var PREF_HI = 2
            var PREF_N = 2
            var PREF_NI = 2
            var PREF_PI = 2
            var SHOW_ADS = true

            var HOME_AD_ENABLED = false
            var VAST_TAG_ENABLED = false
            var FALLBACK_TO_DFP: Boolean = false
            var GAMES_DFP_FALLBACK: Boolean = false
            var IN_REVIEW = false

            var LAUNCH_AD_ENABLED = false
            var LIVE_GAME_AD_ENABLED = false
            var NEWS_AD_ENABLED = false
            var NEWS_INTERSTITIAL_AD_ENABLED = false
            var PLAYER_AD_ENABLED = false

            var LAUNCH_AD = ""
            var LIVE_GAME_AD = ""
            var HOME_GAME_AD = ""
            var NEWS_AD = ""
            var NEWS_INTERSTITIAL_AD = ""
            var PLAYER_AD = ""


            /**
             * These compile-time constants are inlined at each use, unlike the vars around them,
             * which are read at run time.
             */
            const val ADMOB = 0
            const val DFP = 2
            const val STARTAPP = 3
            const val APPLOVIN = 4

            /**
             * The three groups of ad IDs (unsuffixed, _DFP and _AM) all start empty and keep that
             * value until they are assigned.
             */
            var LAUNCH_AD_DFP: String = ""
            var LIVE_GAME_AD_DFP: String = ""
            var HOME_GAME_AD_DFP: String = ""
            var NEWS_AD_DFP: String = ""
            var NEWS_INTERSTITIAL_AD_DFP: String = ""
            var PLAYER_AD_DFP: String = ""
            var PLAYER_VAST_AD_DFP: String = ""

            var LAUNCH_AD_AM: String = ""
            var LIVE_GAME_AD_AM: String = ""
            var HOME_GAME_AD_AM: String = ""
            var NEWS_AD_AM: String = ""
            var NEWS_INTERSTITIAL_AD_AM: String = ""
            var PLAYER_AD_AM: String = ""
        }
    }
}
