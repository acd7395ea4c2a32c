/*
 * Builds the app's Material 3 theme from the stored user preference. A "light" or "dark" setting
 * forces that mode, and any other value follows the system. On Android 12 and later, the colours
 * come from the system's dynamic schemes. Older devices use the fixed palettes below. The hosting
 * activity's bar icons are matched to the chosen mode.
 */
package com.lorlalor.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorlalor.data.UserPreferences

/**
 * Used only below API 31. Colour roles not set here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFFAA314B),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD9DF),
    onPrimaryContainer = Color(0xFF3F091A),
    secondary = Color(0xFF44675F),
    tertiary = Color(0xFF575F9A),
    surface = Color(0xFFFAF9F8),
    onSurface = Color(0xFF1E1B1C),
    surfaceContainerHigh = Color(0xFFECE8E8)
)

/**
 * Dark counterpart, chosen on pre-31 devices when isDark is true.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFFFB1BF),
    onPrimary = Color(0xFF650C28),
    primaryContainer = Color(0xFF892039),
    onPrimaryContainer = Color(0xFFFFD9DF),
    secondary = Color(0xFFADCEC3),
    tertiary = Color(0xFFBCC3FF),
    surface = Color(0xFF171516),
    onSurface = Color(0xFFEAE1E2),
    surfaceContainerHigh = Color(0xFF373335)
)

@Composable
fun LorlalorTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Collecting with the lifecycle makes a preference change recompose the theme while the screen
    // is started.
    val userPrefs by UserPreferences.state.collectAsStateWithLifecycle()

    val isDark = when (userPrefs.theme) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }

    // On API 31 and later, both fixed palettes are bypassed.
    val dynamicColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val colorScheme = when {
        dynamicColor && isDark -> dynamicDarkColorScheme(context)
        dynamicColor && !isDark -> dynamicLightColorScheme(context)
        isDark -> DarkColors
        else -> LightColors
    }

    val activity = context.findActivity()
    // SideEffect runs after each successful composition, so the bar appearance tracks every change
    // of isDark.
    SideEffect {
        val window = activity?.window ?: return@SideEffect
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // True asks for dark icons on a light bar, hence the negation.
        insetsController.isAppearanceLightStatusBars = !isDark
        insetsController.isAppearanceLightNavigationBars = !isDark
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = {
            CompositionLocalProvider(
                LocalContentColor provides colorScheme.onSurface,
                content = content
            )
        }
    )
}

// Unwraps ContextWrappers until an Activity is found; null if there is none.
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx !is Activity) {
        if (ctx !is ContextWrapper) return null
        // Each step peels one wrapper layer. A context that is neither an Activity nor a wrapper
        // ends the search with null.
        ctx = ctx.baseContext
    }
    return ctx as Activity
}
