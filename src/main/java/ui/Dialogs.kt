/*
 * Sets a dialog's title and returns the same builder for chaining.
 */
package ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder

fun setTitleText(builder: MaterialAlertDialogBuilder, title: String): MaterialAlertDialogBuilder = builder.setTitle(title)
