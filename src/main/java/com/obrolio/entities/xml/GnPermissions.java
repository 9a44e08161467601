/*
 * Maps a permissions root element onto a list of permission entries through Simple XML. Unknown
 * content is ignored, and a document without entries keeps the empty list the field starts with.
 */
package com.obrolio.entities.xml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of an app's permissions.xml: <permissions><permission>Camera</permission>...</permissions>.
 */
@Root(name = "permissions", strict = false)
public class GnPermissions
{
    @ElementList(entry = "permission", inline = true, required = false)
    private List<GnPermission> gnPermissionList = new ArrayList<>();

    public List<GnPermission> getGnPermissionList() {
        return gnPermissionList;
    }
}
