/*
 * Holds fixed English captions as composable lambdas, each created once when the object
 * initializes, so every caller passes the same instance. Lambdas with a RowScope receiver match
 * the content slot of Material 3 buttons, while the plain ones match label, title or text slots
 * that take no receiver.
 */
package com.evrario.pitchplay.ui.cloud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable text lambdas shared by the cloud account screen.
 */
internal object ComposableSingletons {
  /**
   * The RowScope receiver lets this be passed straight in as a button's content, though the Text
   * never uses the scope.
   */
  internal val backButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Back")
  }

  /**
   * Has no receiver, so it fits a slot such as a text field label rather than a button body.
   */
  internal val usernameLabel: @Composable (() -> Unit) = @Composable {
    Text("Username")
  }

  internal val passwordLabel: @Composable (() -> Unit) = @Composable {
    Text("Password")
  }

  internal val deviceNameLabel: @Composable (() -> Unit) = @Composable {
    Text("Device name")
  }

  internal val signInButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Sign in")
  }

  internal val forgotPasswordButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Forgot password?")
  }

  internal val refreshDevicesButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Refresh devices")
  }

  internal val signOutButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Sign out")
  }

  internal val renewDeviceSessionButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Renew device session")
  }

  internal val revokeAccessButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Revoke access")
  }

  /**
   * Has no receiver, so it suits a dialog's text slot rather than a button.
   */
  internal val stopsAccessText: @Composable (() -> Unit) = @Composable {
    Text("This stops its server access. Files already on that device remain there.")
  }

  internal val revokeButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Revoke")
  }

  internal val cancelButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Cancel")
  }

  internal val signOutDeviceQuestion: @Composable (() -> Unit) = @Composable {
    Text("Sign out this device?")
  }

  internal val localLibraryText: @Composable (() -> Unit) = @Composable {
    Text(
        "Your local songs, edits and pending work remain. This library stays associated with its original account."
    )
  }

  /**
   * Shows the same caption as signOutButton but is a separate instance, so this wording can change
   * without altering the other one.
   */
  internal val confirmSignOutButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Sign out")
  }

  /**
   * Separate from cancelButton even though both read Cancel, so editing one leaves the other
   * untouched.
   */
  internal val cancelConfirmButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Cancel")
  }
}
