/*
 * Holds one selectable code with its active flag and selection callback.
 */
package club.dorbedex.ui

data class CodeRow(val code: String, val active: Boolean, val onSelect: () -> Unit)
