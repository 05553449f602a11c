/*
 * Parses a compact layout spec into a chain of Box objects. The text is split on '|' into a header
 * and four edge sections: left, top, right and bottom. Each edge section is split on '+' into
 * terms. The first comma-separated token of each term picks a Height, Width or Distance
 * expression, which is appended to the matching edge list of the box. Any sections after the first
 * five are parsed recursively into the parent box through the same Scanner, so the reads stay in
 * order.
 */
package ai.ixritra.product.lib.theme.internal

import java.util.Scanner

internal const val GOLDEN_RATIO_R = 1.618f

/**
 * Divides the first part by each later part, so "129/2634" gives about 0.049. An empty value
 * returns 1.0, and a non-numeric part throws NumberFormatException.
 */
fun ParseFoctor(value: String): Float {
    var retval: Float = 1.0f
    val scan = Scanner(value)
    scan.useDelimiter("/")
    var argc: Int = 0
    while (scan.hasNext()) {
        when (argc) {
            0 -> retval = scan.next().toFloat()
            else -> retval /= scan.next().toFloat()
        }
        argc++
    }
    return retval
}

fun ParseExpressionChild(direction: Int, expressions: MutableList<Expression>, value: String) {
    var scan = Scanner(value)
    scan.useDelimiter("\\,")
    var expression: Expression? = null
    while (scan.hasNext()) {
        val expString: String = scan.next()
        // Only the first token of a term creates an expression, and any tokens still left after
        // that are skipped.
        if (expression == null) {
            when (expString) {
                "h" -> {
                    expression = Height()
                    expression.Parse(scan)
                }
                "w" -> {
                    expression = Width()
                    expression.Parse(scan)
                }
                else -> {
                    val factor: Float = ParseFoctor(expString)
                    expression = Distance(direction, factor)
                }
            }
            expressions += expression
        }
    }
}

fun ParseExpression(direction: Int, expressions: MutableList<Expression>, value: String) {
    val scan = Scanner(value)
    scan.useDelimiter("\\+")
    while (scan.hasNext()) {
        val e: String = scan.next()
        ParseExpressionChild(direction, expressions = expressions, e)
    }
}

/**
 * The first token picks the kind: b2 gives a Box preset to 1 by 1, gb2 gives a GridBox, and
 * anything else gives a GoldenRatioBox. The second and third tokens overwrite size[0] and size[1]
 * as integers. An empty value returns null.
 */
fun ParseHeader(value: String): Box? {
    var box: Box? = null
    val scan = Scanner(value)
    scan.useDelimiter("\\,")
    var argc: Int = 0
    while (scan.hasNext()) {
        val spec: String = scan.next()
        when (argc) {
            0 -> {
                box = when (spec) {
                    "b2" -> {
                        val bx = Box()
                        bx.size[0] = 1.0f
                        bx.size[1] = 1.0f
                        bx
                    }
                    "gb2" -> {
                        GridBox()
                    }
                    else -> GoldenRatioBox()
                }
                box.version = spec
            }
            1 -> box!!.size[0] = spec.toInt().toFloat()
            2 -> box!!.size[1] = spec.toInt().toFloat()
        }
        argc++
    }
    return box
}

// Sections separated by '|': header, then left, top, right and bottom expressions;
// any remaining sections describe the parent box.
fun Parse(f: Scanner): Box {
    var argc: Int = 0
    var box: Box? = null
    f.useDelimiter("\\|")
    // A missing section only advances argc, while a null header makes the later sections throw at
    // box!!.
    while (argc < 5) {
        if (f.hasNext()) {
            val spec: String = f.next()
            when (argc) {
                0 -> box = ParseHeader(spec)
                1 -> ParseExpression(direction = 0, box!!.left, spec)
                2 -> ParseExpression(direction = 1, box!!.top, spec)
                3 -> ParseExpression(direction = 0, box!!.right, spec)
                4 -> ParseExpression(direction = 1, box!!.bottom, spec)
            }
        }
        argc++
    }
    // Any text after the fifth section begins a new header for the parent box.
    if (box != null && f.hasNext()) {
        box.parent = Parse(f)
    }
    return box!!
}

fun Parse(value: String): Box {
    return Parse(Scanner(value))
}

/**
 * The header grb builds a GoldenRatioBox of size 5 by 5, and the bottom section gives a Distance
 * term for 2 followed by a Height term.
 */
fun main() {
    println("Start")
    val bx = Parse("grb,5,5|-3|2|3|2+h,-5,5,129/2634")
    println(bx.rectFloat.contentToString())
    println(bx.getGrid(0))
    println(bx.getGrid(1))
    println("End")
}
