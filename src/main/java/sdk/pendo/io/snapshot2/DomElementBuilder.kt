/*
 * Builds one snapshot DOM node as JSON from view properties set through chained setters, each of
 * which stores a value and returns the builder. toJson turns the stored values into a node with an
 * id, a div or img tag, an attributes object holding one inline CSS style string (plus a WebP
 * data-URI src for images), and child nodes that exist only for text elements. Ids come from a
 * counter seeded by the constructor. The node takes the counter's current value, and every child
 * text or tag node bumps the counter first, so the counter is state that carries across calls.
 */
package sdk.pendo.io.snapshot2

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Base64

import com.newrelic.agent.android.instrumentation.Instrumented

import sdk.pendo.io.imaging.toWebpBytes

import org.json.JSONArray
import org.json.JSONObject

@Instrumented
class DomElementBuilder(startId: Int) : JsonConvertible {
    enum class ElementType {
        TEXT_ELEMENT, // div with parsed text child nodes
        GENERAL_ELEMENT, // div
        IMAGE_ELEMENT // img
    }

    companion object

    /**
     * The node and its children share this counter, and it only grows, so calling toJson twice
     * gives the children new ids each time.
     */
    private var idCounter = startId
    /**
     * Before toJson this is the seed; after it, this is the id of the last child node created, or
     * the seed when no children were made.
     */
    fun getId(): Int = idCounter

    // Properties
    private var elementName: String? = null
    private var elementType: ElementType = ElementType.GENERAL_ELEMENT
    private var bounds: Rect? = null
    private var paddingLeft: Int? = null
    private var paddingRight: Int? = null
    private var paddingTop: Int? = null
    private var paddingBottom: Int? = null
    private var backgroundColor: Int? = null
    private var border: BorderSpec? = null
    private var borderStyle      : String?     = null
    private var borderColor: ColorSpec? = null
    private var borderRadius: RadiusSpec? = null
    private var zIndex: Int? = null
    private var opacity: Float? = null
    private var boxShadow: Int? = null

    private var bitmap: Bitmap? = null
    private var textContent: String? = null
    private var lineLimit            : Int?         = null
    private var fontFamily: String? = null
    private var fontStyle               : FontStyle?     = null
    private var fontWeight              : FontWeight?      = null
    private var textColor      : Int?         = null
    private var textAlign      : TextAlign?    = null
    private var letterSpacing           : Float?       = null
    private var lineHeight              : Int?       = null
    private var direction          : String?      = null
    private var unicodeBidi        : String?      = null
    private var lineClamp          : Int?          = null
    private var fontSize: Float? = null


    fun setTextContent(value: String?): DomElementBuilder {
        this.textContent = value
        return this
    }

    fun setFontFamily(value: String?): DomElementBuilder {
        this.fontFamily = value
        return this
    }

    fun setLineClamp(value: Int?): DomElementBuilder {
        this.lineClamp = value
        return this
    }

    fun setPaddingLeft(value: Int?): DomElementBuilder {
        this.paddingLeft = value
        return this
    }

    fun setPaddingRight(value: Int?): DomElementBuilder {
        this.paddingRight = value
        return this
    }

    fun setLineLimit(value: Int?): DomElementBuilder {
        this.lineLimit = value
        return this
    }

    fun setDirection(value: String?): DomElementBuilder {
        this.direction = value
        return this
    }

    fun setUnicodeBidi(value: String?): DomElementBuilder {
        this.unicodeBidi = value
        return this
    }

    fun setElementName(value: String?): DomElementBuilder {
        this.elementName = value
        return this
    }

    fun setTextColor(value: Int?): DomElementBuilder {
        this.textColor = value
        return this
    }

    fun setBackgroundColor(value: Int?): DomElementBuilder {
        this.backgroundColor = value
        return this
    }

    /**
     * Splits an ARGB int into channels and writes CSS hex, with alpha last as #RRGGBBAA and
     * dropped when fully opaque. Example: 0x80FF0000 gives a=128 and r=255 and yields "#FF000080",
     * while 0xFF00FF00 yields "#00FF00".
     */
    private fun formatColor(color: Int): String {
        val a = (color ushr 24) and 0xFF
        val r = (color ushr 16) and 0xFF
        val g = (color ushr 8) and 0xFF
        val b = color and 0xFF
        return if (a < 255) {
            "#%02X%02X%02X%02X".format(r, g, b, a)
        } else {
            "#%02X%02X%02X".format(r, g, b)
        }
    }

    fun setOpacity(value: Float?): DomElementBuilder {
        this.opacity = value
        return this
    }

    fun setBorderColor(value: ColorSpec?): DomElementBuilder {
        this.borderColor = value
        return this
    }

    fun setBorderRadius(value: RadiusSpec?): DomElementBuilder {
        this.borderRadius = value
        return this
    }

    fun setBoxShadow(value: Int?): DomElementBuilder {
        this.boxShadow = value
        return this
    }



    fun setBorder(value: BorderSpec?): DomElementBuilder {
        this.border = value
        return this
    }

    fun setLetterSpacing(value: Float?): DomElementBuilder {
        this.letterSpacing = value
        return this
    }

    fun setElementType(elementType: ElementType): DomElementBuilder {
        this.elementType = elementType
        return this
    }

    fun setLineHeight(value: Int): DomElementBuilder {
        this.lineHeight = value
        return this
    }

    fun setFontStyle(value: FontStyle?): DomElementBuilder {
        this.fontStyle = value
        return this
    }

    fun setFontWeight(value: FontWeight?): DomElementBuilder {
        this.fontWeight = value
        return this
    }

    fun setBitmap(value: Bitmap?): DomElementBuilder {
        this.bitmap = value
        return this
    }

    fun setBounds(value: Rect?): DomElementBuilder {
        this.bounds = value
        return this
    }

    fun setFontSize(value: Float): DomElementBuilder {
        fontSize = value
        return this
    }

    fun setTextAlign(value: TextAlign?): DomElementBuilder {
        this.textAlign = value
        return this
    }

    /**
     * Turns an elevation into a two-layer CSS shadow. Only a negative input returns null, so zero
     * still yields a shadow with every offset at 0.0. Example: 4 gives "0px 2.0px 4.0px 0px
     * rgba(0, 0, 0, 0.2), 0px 1.0px 2.0px 0px rgba(0, 0, 0, 0.14)".
     */
    private fun buildBoxShadow(elevationInDp: Int): String? {
        if (elevationInDp < 0) return null

        // Near shadow
        val nearOffsetY = elevationInDp * 0.5f
        val nearBlur = elevationInDp * 1.0f
        val nearOpacity = 0.2f

        // Far shadow
        val farOffsetY = elevationInDp * 0.25f
        val farBlur = elevationInDp * 0.5f

        return "0px ${nearOffsetY}px ${nearBlur}px 0px rgba(0, 0, 0, ${nearOpacity})" +
                ", " +
                "0px ${farOffsetY}px ${farBlur}px 0px rgba(0, 0, 0, 0.14)"
    }




    fun setZIndex(value: Int?): DomElementBuilder {
        this.zIndex = value
        return this
    }

    /**
     * Returns null when there is no bitmap or when the WebP conversion or encoding throws;
     * buildStyle then leaves out both src and object-fit. NO_WRAP keeps line breaks out of the
     * Base64 text so it can sit inside a data URI.
     */
    private fun encodeImageBase64(): String? {
        bitmap ?: return null
        return try {
            val webpBytes = bitmap!!.toWebpBytes()
            Base64.encodeToString(webpBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Appends one CSS declaration per set property in a fixed order and returns the attributes
     * object. Later declarations in an inline style win, so this order decides conflicts such as
     * the height set below.
     */
    private fun buildStyle(): JSONObject {
        val style = StringBuilder()

        // The element name goes into the style string as a declaration of its own, not as a
        // separate attribute.
        elementName?.let {
            style.append("elementName: $it; ")
        }

        // Bounds place the element absolutely, with left and top taken as given and width and
        // height computed from the rect.
        bounds?.let {
            style.append("left: ${it.left}px; ")
            style.append("top: ${it.top}px; ")
            style.append("width: ${it.width()}px; ")
            style.append("height: ${it.height()}px; ")
            style.append("position: absolute; ")
        }

        paddingLeft?.let {
            style.append("padding-left: ${it}px; ")
        }

        paddingRight?.let {
            style.append("padding-right: ${it}px; ")
        }

        paddingTop?.let {
            style.append("padding-top: ${it}px; ")
        }

        paddingBottom?.let {
            style.append("padding-bottom: ${it}px; ")
        }

        backgroundColor?.let {
            style.append("background-color: ${formatColor(it)}; ")
            // Opacity is written only when a background color is set; without one it is dropped.
            opacity?.let {
                style.append("opacity: ${it}; ")
            }
        }


        fontSize?.let {
            // Font size is emitted in vh units, so the stored value is read as a share of viewport
            // height.
            style.append("font-size: ${it}vh; ")
        }

        textColor?.let {
            style.append("color: ${formatColor(it)}; ")
        }

        fontStyle?.let {
            style.append("font-style: ${it.cssValue()}; ")
        }

        fontWeight?.let {
            style.append("font-weight: ${it.cssValue()}; ")
        }

        textAlign?.let {
            style.append("text-align: ${it.cssValue()}; ")
        }

        fontFamily?.let {
            style.append("font-family: $it; ")
        }

        // Debug mode: draw a 3px reddish border around the element
        if (PlatformInfo.isFeatureEnabled()) {
            // While the flag from PlatformInfo is on, this fixed border replaces every border,
            // border-style and border-color value; border-radius below is still applied.
            style.append("border-width: 3px; border-style: solid; ")
            style.append("border-color: ${formatColor(0xFFFF4876.toInt())}; ")
        } else {

            // Setting a border also writes a solid border-style, and a borderStyle value appended
            // afterwards overrides it because it comes later.
            border?.let {
                // A numeric width gets a px suffix; otherwise the spec's own string is used as it
                // is.
                style.append(
                    if (it.isNumeric()) {
                        "border-width: ${it.widthValue()}px; "
                    } else {
                        "border-width: ${it.widthString()}; "
                    }
                )

                // default:
                style.append("border-style: solid; ")
            }

            borderStyle?.let {
                style.append("border-style: $it; ")
            }

            borderColor?.let {
                style.append(
                    if (it.isColorInt()) {
                        "border-color: ${formatColor(it.colorInt())}; "
                    } else {
                        "border-color: ${it.colorString()}; "
                    }
                )
            }
        }

        borderRadius?.let {
            style.append("border-radius: ${it.cssValue()}; ")
            // The border-box sizing keeps borders and padding inside the given width and height.
            style.append("box-sizing: border-box; ")
        }


        // These declarations depend on textContent being non-null, not on the element type, so a
        // non-text element with text still gets them and a text element without text does not. The
        // height: auto here comes after the bounds height and overrides it, so the text can grow
        // past the rect.
        textContent
            ?.let {
                style.append("overflow: visible; height: auto; white-space: pre; ")


                lineHeight?.let {
                    style.append("line-height: ${it}px; ")
                }

                direction?.let {
                    style.append("direction: $it; ")
                }

                unicodeBidi?.let {
                    style.append("unicode-bidi: $it; ")
                }

                lineClamp?.let {
                    // Line clamping takes effect only together with the -webkit-box display and
                    // vertical orient added here.
                    style.append("-webkit-line-clamp: $it; ")
                    style.append("line-clamp: $it; ")
                    style.append("display: -webkit-box; -webkit-box-orient: vertical; ")
                }
            }



        letterSpacing?.let {
            style.append("letter-spacing: ${it}px; ")
        }

        zIndex?.let {
            style.append("z-index: $it; ")
        }

        boxShadow?.let {
            // A negative elevation makes buildBoxShadow return null, so no box-shadow is written.
            buildBoxShadow(it)?.let { shadow ->
                style.append("box-shadow: $shadow; ")
            }
        }


        val imageSource = JSONObject()

        // Only image elements try to embed the bitmap; a bitmap set on any other type is ignored.
        if (elementType == ElementType.IMAGE_ELEMENT) {
            encodeImageBase64()?.let {
                imageSource.put("src", "data:image/webp;base64,$it")
                style.append("object-fit: contain;")
            }
        }

        // The returned object serves as the node's attributes, holding style and, for images with
        // a usable bitmap, src.
        return imageSource
            .put("style", style.toString())
    }

    /**
     * Splits text into plain runs and runs wrapped in pendo_ tags, in input order. Each run is
     * paired with the tag name after "pendo_", or with null for plain text. Example: "Hi
     * <pendo_b>there</pendo_b>!" gives ("Hi ", null), ("there", "b"), ("!", null). Null input
     * gives an empty list.
     */
    fun parseTextSegments(input: String?): List<Pair<String, String?>> {
        if (input == null) {
            return listOf()
        }

        // The backreference makes the closing tag repeat the opening name, and the lazy match ends
        // at the first such closing tag. Dot does not match line breaks, so a tagged run that
        // spans lines stays plain text.
        val pattern = "<pendo_(\\w+)>(.*?)</pendo_\\1>".toRegex()

        val segments = mutableListOf<Pair<String, String?>>()
        var lastIndex = 0

        pattern.findAll(input).forEach { matchResult ->
            val tagStart = matchResult.range.first
            val tagEnd = matchResult.range.last + 1

            // Text between the previous match and this one becomes a plain segment. Empty gaps are
            // skipped, but a tag with empty inner text still adds a segment.
            if (lastIndex < tagStart) {
                val normalText = input.substring(lastIndex, tagStart)
                if (normalText.isNotEmpty()) {
                    segments.add(Pair(normalText, null))
                }
            }

            val tagName = matchResult.groupValues[1]
            val innerText = matchResult.groupValues[2]
            segments.add(Pair(innerText, tagName))

            lastIndex = tagEnd
        }

        if (lastIndex < input.length) {
            val remainingText = input.substring(lastIndex)
            if (remainingText.isNotEmpty()) {
                segments.add(Pair(remainingText, null))
            }
        }

        return segments
    }

    private fun createTextNode(text: String): JSONObject {
        // Pre-increment gives each node a fresh id above every id already used, starting at the
        // seed plus one.
        val id = ++idCounter
        return JSONObject().apply {
            put("id", id)
            put("type", NodeKind.TEXT.code())
            put("textContent", text)
        }
    }

    private fun createElement(text: String, tagName: String): JSONObject {
        // The element takes its id before its text child is created, so the child gets the next id
        // and each tagged run uses two ids.
        val id = ++idCounter
        return JSONObject().apply {
            put("id", id)
            put("type", NodeKind.ELEMENT.code())
            // The tag name is the captured name without the pendo_ prefix, such as b for pendo_b.
            put("tagName", tagName)
            put("attributes", JSONObject())
            put("childNodes", JSONArray().put(createTextNode(text)))
        }
    }

    private fun getTagName(): String = when (elementType) {
        ElementType.IMAGE_ELEMENT -> "img"
        else -> "div"
    }

    private fun buildChildNodes(): JSONArray {
        val childNodes = JSONArray()

        // Only text elements get children; general and image elements return an empty array.
        when (elementType) {
            ElementType.TEXT_ELEMENT -> {
                // Split textContent into plain text and pendo-tagged segments


                parseTextSegments(textContent).forEach { (text, tag) ->
                    // Plain text segment when there is no pendo tag
                    if (tag == null) {
                        childNodes.put(createTextNode(text))
                    } else {
                        childNodes.put(createElement(text, tag))
                    }
                }
            }

            else -> {
            }
        }



        return childNodes
    }

    override fun toMetadataJson(): JSONObject {
        // The result is always an empty object, so this node carries no metadata.
        return JSONObject()
    }

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            // The id is put before buildChildNodes runs, so the node keeps the current counter
            // value while its children take higher ones; reordering these puts would change that.
            put("id", idCounter)
            put("type", NodeKind.ELEMENT.code())
            put("tagName", getTagName())
            put("attributes", buildStyle())
            put("childNodes", buildChildNodes())
        }
    }
}
