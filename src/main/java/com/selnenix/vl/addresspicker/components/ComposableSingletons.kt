/*
 * Holds reusable composable lambdas for the icons and labels of an address map picker, so each
 * caller shares one instance per field instead of building its own. The icons and the search hint
 * read their text from string resources when they compose, while the point title and button labels
 * use fixed Russian literals. The button lambdas take RowScope as receiver, so they fit Row-scoped
 * content slots such as Material button content.
 */
package com.selnenix.vl.addresspicker.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.selnenix.vl.R

/**
 * Every field is a var, so any lambda can be replaced at runtime, and readers get whichever value
 * was assigned last.
 */
internal object ComposableSingletons {
    /**
     * The content description is null, so accessibility services treat this icon as decorative.
     */
    internal var searchIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                Icons.Filled.Search,
                contentDescription =
                    null,
            )
        }
    internal var myLocationIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                Icons.Filled.MyLocation,
                contentDescription =
                    stringResource(
                        R.string.address_map_picker_my_location,
                    ),
            )
        }
    /**
     * Limited to one line, so a long translated hint ends in an ellipsis instead of wrapping.
     */
    internal var searchHintText: @Composable () -> Unit =
        @Composable {
            Text(
                text =
                    stringResource(
                        R.string.address_map_picker_search_hint,
                    ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    internal var clearSearchIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                Icons.Filled.Close,
                contentDescription =
                    stringResource(
                        R.string.address_map_picker_search_clear,
                    ),
            )
        }
    internal var selectedPointTitle: @Composable () -> Unit =
        @Composable {
            Text(text = "Выбранная точка")
        }
    internal var aboutPointButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text =
                "О точке"
            )
        }
    internal var gotItButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text =
                "Понятно"
            )
        }
    internal var useAddressButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text =
                "Использовать адрес"
            )
        }
}
