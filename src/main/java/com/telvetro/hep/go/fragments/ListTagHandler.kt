package com.telvetro.hep.go.fragments

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/**
 * Tag Handler used for manual list parsing
 *
 */
class ListTagHandler : Html.TagHandler
{
    /**
     * Overridden method to handle missing tags like ul, li.  List!
     *
     * @param opening boolean value which indicates if the tag is opening or not -> ie: /close-tag
     * @param tag string with the tag name
     * @param output editable string for output building
     * @param xmlReader reader class
     */
    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader)
    {
        // A closing ul adds a blank line after the list.
        if(tag == "ul" && !opening) output.append("\n\n")

        // Each opening li starts a new line with a tab and a bullet. Other tags add nothing.
        if(tag == "li" && opening) output.append("\n\t\u2022")

    }
}
