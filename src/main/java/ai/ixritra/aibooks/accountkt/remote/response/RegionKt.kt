/*
 * Copies the four fields of the response Region into a new checkout Region; the JvmName makes Java
 * callers see RegionKt rather than RegionKtKt.
 */
@file:JvmName("RegionKt")

package ai.ixritra.aibooks.accountkt.remote.response

fun Region.toRegion(): ai.ixritra.aibooks.checkout.opencart.item.Region {
    return ai.ixritra.aibooks.checkout.opencart.item.Region().also {
        it.id = this.id
        it.name = this.name
        it.code = this.code
        it.order = this.order
    }
}
