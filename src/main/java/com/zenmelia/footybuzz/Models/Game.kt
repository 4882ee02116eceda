/*
 * Holds one match listing: league and team names with icons, match time, venue, score text,
 * playable sources and a live flag. Only `highlightsUrl` has a default.
 */
package com.zenmelia.footybuzz.Models

data class Game(
    var leagueName: String,
    var leagueIcon: String,
    var teamOneName: String,
    var teamTwoName: String,
    var teamOneIcon: String,
    var teamTwoIcon: String,
    var matchTime: Long,
    var matchVenue: String,
    var mScores: String,
    var highlightsUrl: String = "",
    var sources: ArrayList<Source>,
    var isLive: Boolean,
    var image: String
) {

}
