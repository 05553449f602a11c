/*
 * Lists four visual variants a button can be drawn in.
 */
package ai.ixritra.aibooks.accountkt.components

enum class ButtonStyle {
    NORMAL,
    LIGHT,
    LIGHT_WARNING,
    SOLID_WARNING
}
