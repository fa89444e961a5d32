/*
 * Builds the app's screen graph with Compose Navigation. A single remembered NavController backs a
 * NavHost that maps string routes to screens, starting at "dashboard". Screens never receive the
 * controller itself; they get lambdas that navigate to another route or pop the back stack. The
 * dashboard route picks a layout by available width, and the four routes opened from settings pull
 * their repositories from the application object.
 */
package com.evrario.pitchplay.ui.nav

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.ui.cloud.CloudAccountScreen
import com.evrario.pitchplay.ui.cloudmedia.CloudMediaScreen
import com.evrario.pitchplay.ui.dashboard.DashboardScreen
import com.evrario.pitchplay.ui.groupcatalog.GroupCatalogScreen
import com.evrario.pitchplay.ui.layout.AdaptiveLayout
import com.evrario.pitchplay.ui.personalsync.PersonalSyncScreen
import com.evrario.pitchplay.ui.player.PlayerScreen
import com.evrario.pitchplay.ui.settings.SettingsScreen
import com.evrario.pitchplay.ui.sync.SyncScreen

@Composable
fun AppNav() {
    // Remembering the controller keeps the same back stack across recompositions; a fresh
    // controller would reset navigation to the start route.
    val navController = rememberNavController()

    NavHost(
        navController = navController,
        startDestination = "dashboard",
    ) {
        composable("dashboard") {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // At 700dp wide, AdaptiveLayout gets maxWidth to arrange its content; at 400dp,
                // DashboardScreen is used. Both are wired to the same three routes.
                if (maxWidth >= 600.dp) {
                    AdaptiveLayout(
                        maxWidth = maxWidth,
                        onOpenSettings = { navController.navigate("settings") },
                        onOpenPlayer = { navController.navigate("player") },
                        onOpenSync = { navController.navigate("sync") },
                    )
                } else {
                    DashboardScreen(
                        onNavigateToPlayer = { navController.navigate("player") },
                        onNavigateToSettings = { navController.navigate("settings") },
                        onNavigateToSync = { navController.navigate("sync") },
                    )
                }
            }
        }
        // Back pops one entry, so it returns to whichever screen opened the player.
        composable("player") {
            PlayerScreen(
                onBack = { navController.popBackStack() },
            )
        }
        // In this graph, settings is the only screen that opens the cloud account, personal sync,
        // cloud media and group catalog routes.
        composable("settings") {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onOpenCloudAccount = { navController.navigate("cloud-account") },
                onOpenPersonalSync = { navController.navigate("personal-sync") },
                onOpenCloudMedia = { navController.navigate("cloud-media") },
                onOpenGroupCatalog = { navController.navigate("group-catalog") },
            )
        }
        composable("sync") {
            SyncScreen(
                onBack = { navController.popBackStack() },
                onSwitchWorkspace = {
                    navController.navigate("dashboard") {
                        // A stack of dashboard then sync collapses back to the existing dashboard
                        // entry, because inclusive = false keeps that entry.
                        popUpTo("dashboard") { inclusive = false }
                        // This stops a second dashboard copy from being pushed when dashboard is
                        // already on top.
                        launchSingleTop = true
                    }
                },
            )
        }
        composable("group-catalog") {
            // The cast throws ClassCastException if the application class is not PitchPlayApp. The
            // repository is read from the application on each composition.
            val repo = (LocalContext.current.applicationContext as PitchPlayApp).groupCatalogRepository
            GroupCatalogScreen(
                repository = repo,
                onBack = { navController.popBackStack() },
            )
        }
        composable("cloud-media") {
            val cloudMediaRepo = (LocalContext.current.applicationContext as PitchPlayApp).cloudMediaRepository
            CloudMediaScreen(
                repository = cloudMediaRepo,
                onBack = { navController.popBackStack() },
            )
        }
        composable("personal-sync") {
            val syncRepo = (LocalContext.current.applicationContext as PitchPlayApp).personalSyncRepository
            PersonalSyncScreen(
                repository = syncRepo,
                onBack = { navController.popBackStack() },
            )
        }
        composable("cloud-account") {
            val accountRepo = (LocalContext.current.applicationContext as PitchPlayApp).cloudAccountRepository
            CloudAccountScreen(
                repository = accountRepo,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
