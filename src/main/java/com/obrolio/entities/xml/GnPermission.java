package com.obrolio.entities.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One permission entry of permissions.xml, e.g. "Phone" or "Camera".
 */
@Root(name = "permission")
public class GnPermission
{
    @Text
    private String value;

    public String getValue() {
        return value;
    }
}
