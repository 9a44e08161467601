package com.obrolio.entities;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * Root of an app style XML: <resources> holding <style> elements.
 */
@Root(name = "resources", strict = false)
public class GnStyleResources
{
    @ElementList(entry = "style", inline = true, required = false)
    private List<GnStyle> styles;

    /**
     * The style with the given name, or null.
     */
    public GnStyle getGnStyleByName(String name) {
        if (styles != null) {
            for (GnStyle style : styles) {
                if (style.getName().equals(name)) {
                    return style;
                }
            }
        }
        return null;
    }
}
