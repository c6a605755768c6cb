/*
 * Lays out a string as rows of glyph quads from a texture font, wrapping at a maximum width and
 * optionally capping the number of lines, and can draw an offset shadow copy behind them. Setters
 * only mark the field dirty; doUpdateTransform, getWidth or getHeight then run update, which calls
 * findLineBreak repeatedly to get each line's character range, positions pooled glyph quads,
 * records line starts and widths, and shifts lines for alignment. Quads beyond those in use are
 * hidden, not removed, and are reused by later layouts. The shadow pass runs after layout and
 * copies the visible glyphs' positions. Under an RTL layout, update hands all work to TextLayout
 * instead.
 */
package app.font

import app.device2.Assertions
import app.device2.MemoryFormatter
import app.display.Shadow
import app.i18n.Localization
import app.config2.Log2
import app.util.IndexUtil
import events.FontStyle
import java.util.Vector
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureQuad
import rs.lib.mp.pixi.Transformable

class TextField (fontManager: TextureFontManager, text: String, style: FontStyle): DisplayObjectContainer(), Transformable {

	/**
	 * Casts the stage's font manager to TextureFontManager; the cast throws if the stage holds
	 * another kind.
	 */
	constructor(style: FontStyle) : this(Stage.getInstance().fontManager as TextureFontManager, style)

	constructor(fontManager: TextureFontManager, style: FontStyle) : this(fontManager, "", style)

	private val fontManager: TextureFontManager

	@JvmField
	var style: FontStyle = style

	internal var text: String
	@JvmField
	var align = -1
	private val glyphs = Vector<TextureQuad>()
	/**
	 * Index into glyphs of each line's first glyph; when alignment runs, one extra entry holding
	 * the total glyph count is appended as an end marker and left in place.
	 */
	internal val lineStarts = Vector<Int>()
	internal val lineWidths = Vector<kotlin.Float>()
	private val shadowGlyphs = Vector<TextureQuad>()
	internal val lineRange = LineRange()

	/**
	 * -1 means no limit on the number of lines.
	 */
	private var maxLines = -1
	@JvmField
	var filtering = 1
	@JvmField
	var colorTransform = floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f)
	/**
	 * NaN turns wrapping off.
	 */
	internal var maxWidth = kotlin.Float.NaN

	internal val container: DisplayObjectContainer = DisplayObjectContainer()

	private var shadowContainer: DisplayObjectContainer? = null
	private var dirty = false
	@JvmField
	var shadowDirty = false

	private var shadow: Shadow? = null

	private var textWidth = 0f

	private var textHeight = 0f
	
	private var letterSpacing = 0f

	private var fontFilter: TextLayout? = null

	init {
		isUpdateEnabled = true
		this.fontManager = fontManager
		this.text = text
		addChild(container)
		setStyle(this.style)
		if (Localization.isRtlLayout) {
			fontFilter = TextLayout(this)
		}
	}

	/**
	 * Writes the next line's range into range and returns false once only spaces and line feeds
	 * remain. A newline ends the line just after the last non-whitespace character before it; the
	 * next call skips the newline as leading whitespace. Width counts glyph advances only, without
	 * letter spacing.
	 */
	private fun findLineBreak(from: Int, to: Int, renderer: GlyphRenderer, range: LineRange): Boolean {
		var from = from
		// skip leading spaces and line feeds
		for (i in from until to) {
			val c = text[i]
			if (c != ' ' && c != '\n' && c != '\r') {
				from = i
				break
			}
			from = i + 1
		}
		if (from >= to) return false
		var currentWidth = 0f
		val maxWidth = this.maxWidth
		var i = from
		while (i < to) {
			var c = text[i]
			if ('\n' == c && from <= i) {
				var j = i
				while (true) {
					c = text[j]
					if ('\r' != c && ' ' != c && '\n' != c) {
						range.start = from
						range.end = j + 1
						return true
					}
					if (j == from) break
					j--
				}
			}
			currentWidth += renderer.getGlyph(c.code).advance.toFloat()
			if (!java.lang.Float.isNaN(maxWidth) && currentWidth > maxWidth) {
				if (MemoryFormatter.isBreakableChar(c) || MemoryFormatter.isBreakableSymbol(c)) {
					range.start = from
					range.end = i
					if (from == i) range.end = i + 1
					return true
				}
				// If the overflowing character is not breakable, the line ends just before the
				// nearest earlier space, hyphen, slash or period; with none found, scanning goes
				// on and the line overflows. Example: advance 10, maxWidth 30, "ab cd" overflows
				// at 'd', so the range becomes [0, 2).
				val firstFrom = from + 1 // line must contain at least one char
				var j = i - 1
				while (j >= firstFrom) {
					val separator = text[j]
					if (' ' == separator || '-' == separator || '/' == separator || '.' == separator) {
						range.start = from
						range.end = j
						return true
					}
					j--
				}
			}
			i++
		}
		range.start = from
		range.end = to
		return true
	}

	private fun invalidate() {
		dirty = true
	}

	/**
	 * Unpacks 0xRRGGBB into fractions, e.g. 0xFF8000 gives 1.0, about 0.502 and 0. Hidden glyphs
	 * are skipped; update reapplies the transform when it reuses them.
	 */
	private fun applyColorTransform2() {
		val color = super.getColor()
		val ct = colorTransform
		ct[4] = (color shr 16 and 0xff).toFloat() / 255f
		ct[5] = (color shr 8 and 0xff).toFloat() / 255f
		ct[6] = (color and 0xff).toFloat() / 255f
		val n = glyphs.size
		for (i in 0 until n) {
			val glyph = glyphs[i]
			if (glyph.isVisible()) {
				glyph.setColorTransform(colorTransform)
			}
		}
	}

	private fun updateShadowGlyphs() {
		val shadow = this.shadow
		if (shadow == null) {
			for (i in 0 until shadowGlyphs.size) {
				shadowGlyphs[i].setVisible(false)
			}
			return
		}
		val gs = glyphs
		// Counts the leading run of visible glyphs, which update keeps at the front of the pool.
		val n = getGlyphs().size
		var k = 0
		for (i in 0 until n) {
			if (getGlyphs()[i].isVisible()) k++ else break
		}
		val sgSize = shadowGlyphs.size
		if (k > 0) for (i in 0 until k) {
			val g = gs[i]
			val subTexture = g.subTexture
			val addNew = i >= sgSize
			if (addNew) {
				val c = TextureQuad(subTexture)
				shadowGlyphs.add(c)
				var sc0 = shadowContainer
				if (sc0 == null) {
					sc0 = DisplayObjectContainer()
					// Index 0 places the shadow container beneath the glyph container, so shadows
					// draw behind the text.
					addChildAt(sc0, 0)
					shadowContainer = sc0
				}
				sc0.addChild(c)
			}
			val c = shadowGlyphs[i]
			if (!addNew) c.subTexture = subTexture
			c.setX(g.getX() + shadow.offsetX)
			c.setY(g.getY() + shadow.offsetY)
			c.setScaleX(g.getScaleX())
			c.setScaleY(g.getScaleY())
			c.setColor(shadow.color)
			c.setAlpha(shadow.alpha)
			c.setVisible(true)
		}
		if (sgSize > k && k < sgSize) for (i in k until sgSize) shadowGlyphs[i].setVisible(false)
	}

	private fun update() {
		if (Localization.isRtlLayout) {
			fontFilter?.layout()
			return
		}

		val renderer = font
		val length = text.length

		lineStarts.clear()
		lineWidths.clear()
		val n = glyphs.size
		var gIndex = 0
		var posY = 0f
		val lineHeight = renderer.lineHeight
		var maxLineWidth = 0f
		var start = 0
		while (findLineBreak(start, length, renderer, lineRange)) {
			lineStarts.add(gIndex)
			var lineWidth = 0f
			var posX = 0f
			var i = lineRange.start
			val limit = lineRange.end
			if (i < limit) while (true) {
				val c = text[i++]
				val lineGlyph = renderer.getGlyph(c.code)
				val addNew = gIndex >= n
				var glyph: TextureQuad
				if (addNew) {
					glyph = TextureQuad(lineGlyph.texture, true)
					glyph.filtering = filtering
					glyphs.add(glyph)
					container.addChild(glyph)
				}
				// A reused quad gets the new glyph's texture; a null texture throws.
				glyph = glyphs[gIndex]
				if (!addNew) {
					val subTexture = lineGlyph.texture
					if (subTexture != null) {
						glyph.subTexture = subTexture
					} else {
						error("Required value was null.")
					}
				}
				glyph.setX(posX + lineGlyph.offsetX)
				glyph.setY(posY - lineGlyph.offsetY)
				glyph.setColorTransform(colorTransform)
				glyph.setVisible(true)
				posX += lineGlyph.advance + letterSpacing
				// Line width is the right edge of the last glyph, not the pen position, so
				// trailing letter spacing is not counted.
				lineWidth = glyph.getX() + glyph.getWidth()
				gIndex++
				if (i >= limit) break
			}
			posY += lineHeight
			try {
				lineWidths.add(lineWidth)
			} catch (t: OutOfMemoryError) {
				Log2.error("TextField.OutOfMemoryError", "posY=" + posY + ", textToMeasure=" + text)
			}
			// Stops layout after more than 1000 lines.
			if (lineWidths.size > 1000) {
				Log2.warning("LineWidths.size() is too long", "posY=" + posY + ", textToMeasure=" + text)
				break
			}
			maxLineWidth = IndexUtil.max(lineWidth, maxLineWidth)
			start = lineRange.end
			if (start < getText().length) {
				// Also skips one space after the line, though findLineBreak skips leading
				// whitespace as well.
				if (getText()[start] == ' ') ++start
			}
			if (maxLines != -1 && lineStarts.size >= maxLines) break
		}
		// hide unused glyphs
		if (n > gIndex) for (i in gIndex until n) getGlyphs()[i].setVisible(false)
		// Glyph positions changed, so the shadow must be rebuilt.
		shadowDirty = true

		// align
		var a = if (align == -1) 0 else align
		if (a != 0) {
			lineStarts.add(gIndex)
			val linesCount = lineStarts.size - 1
			for (lineIndex in 0 until linesCount) {
				var start = lineStarts[lineIndex]
				val end = lineStarts[lineIndex + 1]
				val lw = lineWidths[lineIndex]
				val dx: Float
				dx = if (a == 2) -lw else maxLineWidth / 2 - lw / 2
				for (i in start until end) {
					glyphs[i].setX(glyphs[i].getX() + dx)
				}
			}
		}
		// Height is the line count times lineHeight, since posY advanced once per line.
		if (textWidth != maxLineWidth || textHeight != posY) {
			textWidth = maxLineWidth
			textHeight = posY
		}
	}

	override fun doStageAdded() {
		// Listens for font changes only while on stage.
		fontManager.changeEvent.addListener(styleListener)
	}

	override fun doStageRemoved() {
		fontManager.changeEvent.removeListener(styleListener)
	}

	override fun doUpdateTransform() {
		// Layout runs before the shadow pass because update sets shadowDirty and the shadow copies
		// the new glyph positions.
		if (dirty) {
			update()
			dirty = false
		}
		if (shadowDirty) {
			updateShadowGlyphs()
			shadowDirty = false
		}
	}
	
	fun getLineRange(): LineRange {
		return lineRange
	}

	fun getLineWidths(): Vector<Float> {
		return lineWidths
	}

	override fun getColor(): Int {
		val ct = colorTransform
		// Rebuilds the packed color from the fractions, e.g. 0.5 times 255 is 127.5, truncated to
		// 127.
		return ((ct[4] * 0xff).toInt() and 0xff shl 16) or ((ct[5] * 0xff).toInt() and 0xff shl 8) or ((ct[6] * 0xff).toInt() and 0xff)
	}

	override fun getHeight(): Float {
		// Reading the size forces any pending layout first.
		if (dirty) {
			update()
			dirty = false
		}
		return textHeight
	}

	override fun getWidth(): Float {
		if (dirty) {
			update()
			dirty = false
		}
		return textWidth
	}

	val font: GlyphRenderer
		get() = fontManager.getFont(style)

	fun getLineStarts(): Vector<Int> {
		return lineStarts
	}

	fun getMaxWidth(): kotlin.Float {
		return maxWidth
	}

	fun getGlyphs(): Vector<TextureQuad> {
		return glyphs
	}

	fun getContainer(): DisplayObjectContainer {
		return container
	}

	/**
	 * @return The text in the text field
	 */
	fun getText(): String {
		return text
	}

	fun getFontManager(): TextureFontManager {
		return fontManager
	}

	fun setLetterSpacing(value: kotlin.Float) {
		if (letterSpacing == value) return
		letterSpacing = value
		invalidate()
	}

	fun setMaxLines(value: Int) {
		if (maxLines == value) return
		maxLines = value
		invalidate()
	}

	fun setStyle(newStyle: FontStyle) {
		style = newStyle
		invalidate()
	}

	fun setText(value: String) {
		if (text == value) return
		text = value
		invalidate()
	}

	override fun setColor(value: Int) {
		if (super.getColor() == value) return
		super.setColor(value)
		applyColorTransform2()
	}

	fun setFiltering(value: Int) {
		// Applies only to quads created after this call; existing quads keep their filtering.
		filtering = value
	}

	override fun setHeight(value: kotlin.Float) {
		if (textHeight == value) return
		// Overwrites the measured height without invalidating; the next layout recomputes it.
		textHeight = value
	}

	fun setMaxWidth(value: kotlin.Float) {
		if (maxWidth == value) return
		maxWidth = value
		invalidate()
	}

	fun setShadow(value: Shadow?) {
		// The shadow is rebuilt at the next doUpdateTransform.
		if (Assertions.areEqual(value, shadow)) return
		shadow = value
		shadowDirty = true
	}

	override fun setWidth(value: kotlin.Float) {
		if (textWidth == value) return
		// Overwrites the measured width until the next layout recomputes it.
		textWidth = value
	}

	class LineRange {
		@JvmField
		var start = 0
		@JvmField
		var end = 0
	}

	private val styleListener: EventListener<Event> = object: EventListener<Event> {
		override fun onEvent(event: Event) {
			// Any font-manager change invalidates layout, so the next update fetches the font
			// again through font.
			invalidate()
		}
	}

	companion object
}
