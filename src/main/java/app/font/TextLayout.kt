/*
 * Lays out a text field's string as one textured quad per glyph, or per joined Arabic run, inside
 * the field's container. layout() must run first because it sets the text that findLineBreak() and
 * findPreviousBreak() read. findLineBreak() splits the text into lines at newlines or at the last
 * space before the maximum width. layout() then sorts each line's glyphs into direction runs and
 * places those runs from the line's end. The glyph list, line starts, line widths and line range
 * belong to the text field and are cleared and refilled on each call.
 */
package app.font

import java.util.Vector
import kotlin.math.abs
import rs.lib.mp.pixi.TextureQuad

class TextLayout(private val textField: TextField) {
    private val container = textField.container
    private lateinit var text: String
    /**
     * Holds one packed entry per direction run of the current line. The glyph count is in the low
     * 16 bits and the direction code (0, 1 or 2) is shifted left by 16.
     */
    private val runCodes = Vector<Int>()
    /**
     * Shares the text field's own vector, so sprites added here are the field's glyphs.
     */
    private val glyphSprites: Vector<TextureQuad> = this.textField.getGlyphs()

    fun getGlyphSprites(): Vector<TextureQuad> {
        return glyphSprites
    }

    private val lineStarts = this.textField.lineStarts
    private val lineWidths = this.textField.lineWidths
    /**
     * A reused range object that findLineBreak() fills with the current line's start and exclusive
     * end.
     */
    private val lineRange = this.textField.lineRange

    private fun isArabic(codePoint: Int): Boolean {
        return codePoint in 0x0600..0x06FF
                || codePoint in 0x0750..0x077F
                || codePoint in 0x08A0..0x08FF
                || codePoint in 0xFB50..0xFDFF
                || codePoint in 0xFE70..0xFEFF
                || codePoint in 0x10A80..0x10A9F
                || codePoint in 0x10A60..0x10A7F
                || codePoint in 0x1EE00..0x1EEFF
                || codePoint in 0xFB50..0xFDFF
    }

    /**
     * Fills outRange with the next line and returns false once only whitespace remains after
     * start. A line ends at a newline, at the last space before the width exceeds
     * textField.maxWidth, or at end. A NaN maxWidth means lines are never wrapped.
     */
    private fun findLineBreak(
        start: Int,
        end: Int,
        renderer: GlyphRenderer,
        outRange: TextField.LineRange
    ): Boolean {
        // skip leading spaces and newlines; a tail of only whitespace leaves s at end
        var s = end
        for (k in start until end) {
            val c = text[k]
            if (c != ' ' && c != '\n' && c != '\r') {
                s = k
                break
            }
        }
        if (s >= end) {
            return false
        }

        var width = 0f
        val maxW = textField.maxWidth

        var i = s
        while (i < end) {
            var c = text[i]

            // at a newline, end the line after the last non-whitespace character before it
            if (c == '\n' && s <= i) {
                var j = i
                while (true) {
                    c = text[j]
                    if (c != '\r' && c != ' ' && c != '\n') {
                        outRange.start = s
                        outRange.end = j + 1
                        return true
                    }
                    if (j == s) {
                        break
                    }
                    j--
                }
            }

            var glyph: GlyphBitmap? = null
            // Only the first character needs to be in an Arabic range. Each following one must
            // also be a letter to join the run.
            if (isArabic(c.code)) {
                var j = i + 1
                while (j < end) {
                    val c2 = text[j]
                    if (isArabic(c2.code) && Character.isLetter(c2.code)) {
                        j++
                        continue
                    }
                    break
                }
                // The run, up to its first other character or the end, is measured once.
                val cache = renderer.stringCache ?: error("Required value was null.")
                glyph = cache.getStringImage(text.substring(i, j))
                // Setting i to the run's last index lets the i++ below step past the whole run.
                i = j - 1
            } else {
                glyph = renderer.getGlyph(c.code)
            }

            if (glyph != null) {
                width += glyph.advance.toFloat()

                // For an unbreakable word the search fails and measuring goes on until a space
                // exists behind i. With advances of 10, a maxWidth of 50 and "abcdef gh", the
                // width passes 50 at 'f' but no break is found. The break comes at 'g' and returns
                // end 6, so the space is left off both lines.
                if (!maxW.isNaN() && width > maxW) {
                    val breakIndex = findPreviousBreak(i - 1, s + 1)
                    if (breakIndex != -1) {
                        outRange.start = s
                        outRange.end = breakIndex
                        return true
                    }
                }
            }

            i++
        }

        // No newline or usable space was met, so the rest of the text forms one line.
        outRange.start = s
        outRange.end = end
        return true
    }

    /**
     * Returns the index of the nearest space from `from` down to minIndex, or -1 if there is none.
     */
    private fun findPreviousBreak(from: Int, minIndex: Int): Int {
        var i = from
        while (i >= minIndex) {
            if (text[i] == ' ') return i
            i--
        }
        return -1
    }


    /**
     * Rebuilds all sprites and line metrics, then sets the field's width to the widest line and
     * its height to the line count times the line height.
     */
    fun layout() {
        text = textField.text
        val renderer = this.textField.getFontManager().getFont(this.textField.style)
        val cache = renderer.stringCache ?: error("Required value was null.")
        val len = text.length

        lineStarts.clear()
        lineWidths.clear()
        glyphSprites.clear()
        container.removeChildren()

        // When glyphCount reaches this count, a new sprite must be created. Below it, an existing
        // sprite is reused and retextured.
        var spriteIndex = glyphSprites.size
        var glyphCount = 0
        var y = 0f
        val lineHeight = renderer.lineHeight

        var maxLineWidth = 0f
        var lineStart = 0

        // A line whose range ends at len sets lineStart to len + 1. The next search then finds no
        // text and the loop ends.
        while (findLineBreak(lineStart, len, renderer, lineRange)) {
            // Records the index of the line's first glyph. The final add after the loop closes the
            // last line, so line n covers lineStarts[n] up to lineStarts[n+1].
            lineStarts.add(glyphCount)
            runCodes.clear()

            val line = text.substring(lineRange.start, lineRange.end)
            var lineWidth = 0f

            if (line != "") {
                var pos = lineRange.start
                var currentDirection = 0 // 0 = right-to-left, 1 = left-to-right, 2 = space
                var runLength = 0
                var lastRunDirection = -1
                var directionBeforeLast = -1
                var previousRunWidth = 0
                var runWidth = 0
                var width = 0f

                while (pos < lineRange.end) {
                    val ch = text[pos]
                    val directionality = Character.getDirectionality(ch.code).toInt()
                    val newDirection = when {
                        directionality == 1 || directionality == 2 || // right-to-left, Arabic
                                directionality == 16 || directionality == 17 || // right-to-left embedding/override
                                ch == '%' -> 0

                        ch == ' ' -> 2
                        else -> 1
                    }

                    // While nothing has been measured, the first character sets the run's
                    // direction, so no empty run is recorded.
                    if (width == 0f) currentDirection = newDirection
                    if (currentDirection != newDirection) {
                        // a left-to-right run after "left-to-right, space" joins those two runs
                        if (currentDirection == 1 && lastRunDirection == 2 && directionBeforeLast == 1) {
                            val codeCount = runCodes.size
                            runCodes.removeAt(codeCount - 1)
                            runCodes.removeAt(codeCount - 2)
                            runWidth += runLength + previousRunWidth
                            lastRunDirection = -1
                            previousRunWidth = -1
                        } else {
                            previousRunWidth = runLength
                        }

                        // runWidth counts glyphs, not pixels, so a joined Arabic run adds only 1.
                        runCodes.add(runWidth or (currentDirection shl 16))
                        directionBeforeLast = lastRunDirection
                        runLength = runWidth
                        runWidth = 0
                        lastRunDirection = currentDirection
                        currentDirection = newDirection
                    }

                    runWidth++

                    val glyph: GlyphBitmap

                    if (isArabic(ch.code) && Character.isLetter(ch.code)) {
                        var end = pos + 1
                        // In this pass the run may extend up to the text's end rather than the
                        // line's end, and later characters need not be letters.
                        while (end < len && isArabic(text[end].code)) end++
                        glyph = cache.getStringImage(text.substring(pos, end))
                        pos = end - 1
                    } else {
                        glyph = renderer.getGlyph(ch.code)
                    }
                    val isNewSprite = glyphCount >= spriteIndex
                    if (isNewSprite) {
                        val sprite = TextureQuad(glyph.texture, true)
                        sprite.filtering = textField.filtering
                        glyphSprites.add(sprite)
                        container.addChild(sprite)
                        spriteIndex++
                    }
                    val sprite = glyphSprites[glyphCount]

                    if (!isNewSprite) {
                        sprite.subTexture = glyph.texture ?: error("Required value was null.")
                    }
                    // The x value here is only a temporary store for the glyph's step. The
                    // placement pass below reads it back before setting the real x.
                    sprite.setX(glyph.advance.toFloat() + glyph.offsetX)
                    sprite.setY(y - glyph.offsetY.toFloat())
                    sprite.setColorTransform(textField.colorTransform)
                    sprite.setVisible(true)
                    width += glyph.advance.toFloat()
                    glyphCount++
                    pos++
                }

                // Closes the last run, applying the same merge rule as inside the loop.
                if (runWidth > 0) {
                    if (currentDirection == 1 && lastRunDirection == 2 && directionBeforeLast == 1) {
                        val codeCount = runCodes.size
                        runCodes.removeAt(codeCount - 1)
                        runCodes.removeAt(codeCount - 2)
                        runWidth += runLength + previousRunWidth
                    }

                    runCodes.add(runWidth or (currentDirection shl 16))
                }

                // place the runs starting from the end of the line, walking left-to-right runs in reverse
                var spritePos = glyphCount - 1
                val size = runCodes.size
                if (size > 0) {
                    var runIndex = 0
                    // Mask for the glyph count in the low half of each run code.
                    val k = 0xFFFF
                    lineWidth = 0f
                    while (true) {
                        val nextRun = runIndex + 1
                        val code = runCodes[size - runIndex - 1]
                        val direction = code shr 16
                        val runSize = code and k
                        if (runSize > 0) {
                            var iRun = 0
                            while (true) {
                                val nextInRun = iRun + 1
                                val sprite = glyphSprites[if (direction == 1) spritePos - (runSize - iRun - 1) else spritePos - iRun]
                                val oldX = sprite.getX()
                                // Each sprite takes the running width, and its stored step then
                                // advances that width for the next sprite.
                                sprite.setX(lineWidth)
                                lineWidth += oldX
                                if (nextInRun >= runSize) {
                                    break
                                }
                                iRun = nextInRun
                            }
                        }
                        spritePos -= runSize
                        if (nextRun >= size) {
                            break
                        }
                        runIndex = nextRun
                    }
                }
            }

            // advance to next line
            y += lineHeight
            val width = abs(lineWidth)
            lineWidths.add(width)
            // The +1 skips the character at the line's end: the break space, or whitespace before
            // a newline. Any further whitespace is skipped by findLineBreak().
            lineStart = lineRange.end + 1
            maxLineWidth = width.coerceAtLeast(maxLineWidth)
        }

        textField.setWidth(maxLineWidth)
        textField.setHeight(y)
        textField.shadowDirty = true
        // Adds a final entry equal to the total glyph count, marking where the last line ends.
        lineStarts.add(glyphCount)
    }
}
