/*
 * Simple XML binds one style element, with a required name attribute and non-strict parsing that
 * ignores unknown content.
 */
package com.obrolio.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import java.util.Map;

/**
 * One named style of an app style XML: <style name="..."><item name="...">value</item></style>.
 */
@Root(name = "style", strict = false)
public class GnStyle
{
    @Attribute(name = "name")
    private String name;

    /**
     * Inline map in which each item's name attribute is the key and its text is the value; not
     * required, so a style without items leaves it unset.
     */
    @ElementMap(entry = "item", key = "name", attribute = true, inline = true, required = false)
    private Map<String, String> items;

    public String getName() {
        return name;
    }

    public Map<String, String> getItems() {
        return items;
    }
}
