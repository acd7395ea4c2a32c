/*
 * Draws a floating bottom navigation bar made of a capsule holding every tab except Search and a
 * separate round Search button beside it. A private modifier paints a layered glass look behind a
 * clipped shape, and the bar uses it with two palettes: one for the capsule and the idle Search
 * button, one for the sliding selection indicator and the selected Search button. Widths come from
 * the incoming constraints, and the capsule is split into equal tab slots that the indicator
 * offsets are computed from. No selection state is kept here: the caller passes selectedTab and
 * hears about taps through onTabSelected.
 */
package com.lorlalor.ui.home

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Clips to the shape first, so every gradient drawn later and any content inside stays within the
 * shape's outline.
 */
private fun androidx.compose.ui.Modifier.liquidGlass(
    palette: GlassPalette,
    shape: Shape,
): androidx.compose.ui.Modifier = this
    .clip(shape)
    .drawWithCache {
        // drawWithCache builds these brushes once and reuses them each frame until the size or a
        // state the block reads changes. The base gradient runs diagonally from the top-left
        // corner to the bottom-right corner through the palette's colours.
        val baseBrush = Brush.linearGradient(
            colors = palette.baseColors,
            start = Offset.Zero,
            end = Offset(size.width, size.height),
        )
        // Gloss centred near the top-left corner. For a 300 by 60 px area the centre is (54, 4.8)
        // and the radius is 276, so the glow fades across nearly the whole surface. The middle
        // stop keeps 16 percent of the highlight alpha: 0.64 becomes about 0.10 in the base
        // palette.
        val highlightBrush = Brush.radialGradient(
            colors = listOf(
                palette.highlightColor,
                palette.highlightColor.copy(alpha = palette.highlightColor.alpha * 0.16f),
                Color.Transparent,
            ),
            center = Offset(size.width * 0.18f, size.height * 0.08f),
            radius = maxOf(size.width, size.height) * 0.92f,
        )
        // Runs from the bottom-left corner up to the right edge at 12 percent of the height. With
        // five evenly spaced stops, faint light bands sit at the quarter and three-quarter points,
        // the second one brighter.
        val edgeBrush = Brush.linearGradient(
            colors = listOf(
                Color.Transparent,
                palette.highlightColor.copy(alpha = palette.highlightColor.alpha * 0.18f),
                Color.Transparent,
                palette.highlightColor.copy(alpha = palette.highlightColor.alpha * 0.32f),
                Color.Transparent,
            ),
            start = Offset(0f, size.height),
            end = Offset(size.width, size.height * 0.12f),
        )
        // With three even stops over 58 percent of the height, the top sheen fades to transparent
        // by 29 percent of the height. For a 60 px bar that is about 17 px.
        val topStrokeBrush = Brush.verticalGradient(
            colors = listOf(
                palette.highlightColor.copy(alpha = palette.highlightColor.alpha * 0.48f),
                Color.Transparent,
                Color.Transparent,
            ),
            startY = 0f,
            endY = size.height * 0.58f,
        )
        // Stays transparent over the upper half, then darkens toward the palette's shade colour at
        // the bottom edge.
        val shadeBrush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                Color.Transparent,
                palette.shadeColor,
            ),
            startY = 0f,
            endY = size.height,
        )

        // Paints behind the node's content, so icons and labels inside the shape draw on top of
        // the glass.
        onDrawBehind {
            liquidGlassBehind(palette, baseBrush, highlightBrush, edgeBrush, topStrokeBrush, shadeBrush)
        }
    }

// Layers from the back: the backing colour, the base gradient, the gloss, the edge light, the top
// stroke and the bottom shade. The modifier's clip gives them the shape.
private fun DrawScope.liquidGlassBehind(
    palette: GlassPalette,
    vararg brushes: Brush,
) {
    drawRect(palette.backingColor)
    brushes.forEach { drawRect(it) }
}

/**
 * Tapping any tab, Search included, calls onTabSelected with that tab and changes nothing here.
 * The highlight moves only when the caller passes a new selectedTab.
 */
@Composable
fun LiquidBottomBar(
    tabs: List<HomeTab>,
    selectedTab: HomeTab,
    onTabSelected: (HomeTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Search is drawn as its own button, so it is taken out of the capsule's slots. The Search
    // button is drawn whether or not tabs contains it.
    val mainTabs = tabs.filterNot { it == HomeTab.Search }
    val colorScheme = MaterialTheme.colorScheme
    // The 0.90 alpha on the backing colour lets a little of the content behind the bar show
    // through. The gradients above it add colour tints.
    val basePalette = GlassPalette(
        backingColor = colorScheme.surfaceContainer.copy(alpha = 0.90f),
        baseColors = listOf(
            colorScheme.primary.copy(alpha = 0.12f),
            colorScheme.surfaceContainerHighest.copy(alpha = 0.32f),
            colorScheme.tertiary.copy(alpha = 0.10f),
        ),
        highlightColor = Color.White.copy(alpha = 0.64f),
        shadeColor = colorScheme.onSurface.copy(alpha = 0.07f),
    )
    // backingColor is not passed here, so the selected palette uses GlassPalette's default
    // backing.
    val selectedPalette = GlassPalette(
        baseColors = listOf(
            colorScheme.primary.copy(alpha = 0.24f),
            colorScheme.primaryContainer.copy(alpha = 0.52f),
            colorScheme.tertiaryContainer.copy(alpha = 0.26f),
        ),
        highlightColor = Color.White.copy(alpha = 0.68f),
        shadeColor = colorScheme.primary.copy(alpha = 0.08f),
    )
    val fullCapsuleShape = CircleShape
    val tabShape = RoundedCornerShape(50)

    // The empty tap handler consumes taps that land on the bar's padding or on the gap. Without it
    // they would pass through to the content underneath.
    BoxWithConstraints(
        modifier = modifier
            .pointerInput(Unit) { detectTapGestures(onTap = {}) }
            .navigationBarsPadding()
            .padding(
                horizontal = BottomBarTokens.horizontalPadding,
                vertical = BottomBarTokens.verticalPadding,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The row holds the capsule, one gap and the square Search button, so the capsule gets the
        // rest of the width after the cap. The constraints already exclude the outer padding.
        // Example: a 360dp limit, a 60dp button and an 8dp gap leave 292dp.
        val capsuleWidth = minOf(maxWidth, BottomBarTokens.maxWidth) -
            BottomBarTokens.searchWidth -
            BottomBarTokens.gap
        // Every tab slot gets the same width. Both the tab columns and the indicator math use this
        // value, so the two stay lined up.
        val tabWidth = capsuleWidth / mainTabs.size
        // This is -1 when Search is selected or when selectedTab is not among the capsule tabs. In
        // that case no indicator is drawn.
        val selectedIndex = mainTabs.indexOf(selectedTab)

        Row(
            horizontalArrangement = Arrangement.spacedBy(BottomBarTokens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row's total width is capsuleWidth plus the gap plus the Search width, which
            // equals the capped width. Centre alignment places it mid-screen when the cap is
            // narrower than the space available. The shadow comes before the glass clip so it can
            // spread outside the capsule.
            Box(
                modifier = Modifier
                    .width(capsuleWidth)
                    .height(BottomBarTokens.height)
                    .shadow(
                        elevation = 10.dp,
                        shape = fullCapsuleShape,
                    )
                    .liquidGlass(basePalette, fullCapsuleShape),
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    if (selectedIndex >= 0) {
                        // The animation state lives inside the if block. When the selection moves
                        // to Search and back, the state is recreated and the indicator appears at
                        // its target without sliding.
                        val indicatorOffset by animateDpAsState(
                            targetValue = tabWidth * selectedIndex + BottomBarTokens.selectionHorizontalInset,
                            animationSpec = BottomBarTokens.selection,
                            label = "Bottom navigation selection",
                        )
                        // The offset plus a width shortened by two insets keeps an equal inset on
                        // both sides of the slot. Example: 73dp slots, index 2 and a 4dp inset
                        // give a 150dp offset and a 65dp width. Because padding comes before
                        // height, the glass covers selectionHeight and starts below the vertical
                        // inset.
                        Box(
                            modifier = Modifier
                                .offset(x = indicatorOffset)
                                .padding(vertical = BottomBarTokens.selectionVerticalInset)
                                .width(tabWidth - BottomBarTokens.selectionHorizontalInset * 2)
                                .height(BottomBarTokens.selectionHeight)
                                .liquidGlass(selectedPalette, tabShape),
                        )
                    }

                    // Tabs sit side by side from the left edge, so tab i starts at tabWidth times
                    // i, matching the indicator's offset. Each column fills the height, so the top
                    // alignment has no visible effect.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        mainTabs.forEach { tab ->
                            val selected = tab == selectedTab
                            // This is remembered by position inside the loop, so each slot keeps
                            // the same source across recompositions.
                            val interactionSource = remember { MutableInteractionSource() }
                            val contentColor = if (selected) {
                                colorScheme.primary
                            } else {
                                colorScheme.onSurface
                            }

                            // indication = null means no ripple is drawn, and the moving indicator
                            // and the colour change are the only feedback. The clickable merges
                            // the column's children for accessibility, so the label text gives the
                            // tab its spoken name.
                            Column(
                                modifier = Modifier
                                    .width(tabWidth)
                                    .fillMaxHeight()
                                    .clip(fullCapsuleShape)
                                    .clickable(
                                        interactionSource = interactionSource,
                                        indication = null,
                                        role = Role.Tab,
                                        onClick = { onTabSelected(tab) },
                                    )
                                    .semantics { this.selected = selected },
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // The description is null because the Text below already names the
                                // tab.
                                Icon(
                                    imageVector = tab.icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(BottomBarTokens.iconSize),
                                    tint = contentColor,
                                )
                                Text(
                                    text = stringResource(tab.labelRes),
                                    modifier = Modifier.padding(top = 2.dp),
                                    color = contentColor,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
            }

            // Search is selected by its own comparison because it never has an index in mainTabs.
            val selected = selectedTab == HomeTab.Search
            val interactionSource = remember { MutableInteractionSource() }
            val contentColor = if (selected) {
                colorScheme.primary
            } else {
                colorScheme.onSurface
            }

            // The button is a square of searchWidth clipped to a circle. Selection swaps the whole
            // palette at once, with no animation, and this button has no shadow.
            Box(
                modifier = Modifier
                    .size(BottomBarTokens.searchWidth)
                    .liquidGlass(
                        palette = if (selected) selectedPalette else basePalette,
                        shape = fullCapsuleShape,
                    )
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Tab,
                        onClick = { onTabSelected(HomeTab.Search) },
                    )
                    .semantics { this.selected = selected },
                contentAlignment = Alignment.Center,
            ) {
                // The button shows no text, so the icon carries the tab label as its content
                // description.
                Icon(
                    imageVector = HomeTab.Search.icon,
                    contentDescription = stringResource(HomeTab.Search.labelRes),
                    modifier = Modifier.size(BottomBarTokens.searchIconSize),
                    tint = contentColor,
                )
            }
        }
    }
}
