/*
 * Holds fixed English texts for the group catalog screen as composable lambdas, each a top-level
 * value initialized once, so every caller reuses the same lambda object instead of building a new
 * one. Lambdas with a RowScope receiver match the content slot of Material 3 buttons, which lay
 * their content out in a row. The ones without a receiver match slots such as text field labels or
 * dialog titles and messages. None take parameters, so the text shown never changes with state.
 */
package com.evrario.pitchplay.ui.groupcatalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver is there only so the type fits a button's content slot; the lambda itself
 * never uses the row.
 */
internal val transferRoleButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Transfer role")
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val transferCuratorRoleTitle: @Composable () -> Unit = {
    Text("Transfer curator role?")
}

internal val transferCuratorRoleMessage: @Composable () -> Unit = {
    Text("The selected existing member will become curator of this group. Your curator permissions will end.")
}

internal val backButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Back")
}

internal val refreshGroupsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Refresh groups")
}

internal val groupShortNameLabel: @Composable () -> Unit = {
    Text("Group short name")
}

internal val newGroupDisplayNameLabel: @Composable () -> Unit = {
    Text("New group display name")
}

internal val createGroupButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Create group")
}

internal val requestToJoinButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Request to join this short name")
}

internal val existingAccountIdLabel: @Composable () -> Unit = {
    Text("Existing account ID")
}

internal val addMemberButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Add member")
}

internal val removeMemberButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Remove member")
}

internal val transferCuratorRoleEllipsisButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Transfer curator role…")
}

internal val approveRequestButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Approve request")
}

internal val declineRequestButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Decline request")
}

internal val catalogLyricsTitle: @Composable () -> Unit = {
    Text("Catalog lyrics — select an excerpt")
}

internal val offeredReplacementLabel: @Composable () -> Unit = {
    Text("Offered replacement")
}

internal val previewOfferButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Preview offer")
}

internal val retryQueuedActionsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Retry queued actions for this group")
}

internal val confirmSelectedChangesButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Confirm selected changes")
}

/**
 * Accept and Decline have no RowScope receiver, so they cannot be passed straight into a button's
 * content slot; a plain () -> Unit is a different type from RowScope.() -> Unit.
 */
internal val acceptLabel: @Composable () -> Unit = { Text("Accept") }

internal val declineLabel: @Composable () -> Unit = { Text("Decline") }

/**
 * The text states that a reason is required for declining, but this value only draws the label and
 * checks nothing, so an empty reason is not blocked here.
 */
internal val declineReasonLabel: @Composable () -> Unit = { Text("Reason (required for declining)") }

internal val previewDecisionsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Preview decisions")
}

internal val withdrawalReasonLabel: @Composable () -> Unit = {
    Text("Withdrawal reason")
}

internal val previewWithdrawalButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Preview withdrawal")
}

internal val previewAdoptionButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Preview adoption")
}
