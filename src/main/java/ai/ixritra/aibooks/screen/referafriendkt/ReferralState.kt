/*
 * Holds the referral screen's data. The empty and false defaults mean nothing has loaded yet.
 */
package ai.ixritra.aibooks.screen.referafriendkt

data class ReferralState(
    var ref_id: String = "",
    var socialMessage: String = "",
    var shareMessage: String = "",
    var invitationUrl: String = "",
    var cobyEnabled: Boolean = false
)
