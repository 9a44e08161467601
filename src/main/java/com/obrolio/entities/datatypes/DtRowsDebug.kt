package com.obrolio.entities.datatypes

import com.fasterxml.jackson.annotation.JsonIgnore
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.DataType
import com.obrolio.storage.GnValue
import com.obrolio.storage.GnValueDebug
import java.util.HashMap

class DtRowsDebug : DtRows {

    val debugRows: MutableMap<Int, Map<String, GnValueDebug>> =
        HashMap()

    /**
     * Rows are left out of the JSON so the serialized form carries debugRows instead.
     */
    @JsonIgnore
    override fun getRows(): MutableList<MutableMap<String, GnValue>> {
        return super.getRows()
    }

    constructor() {

    }

    constructor(dtRows: DtRows?) : this() {
        setRows(dtRows?.rows as MutableList<MutableMap<String, GnValue>>)
        enumerateRows(dtRows!!)
    }

    fun setDebugRows(rows: DtRows) {
        enumerateRows(rows)
    }

    /**
     * Keys debugRows by zero-based row position; the row maps are stored as they are, not copied.
     */
    fun enumerateRows(rows: DtRows) {
        var i = 0
        for (row: MutableMap<String, GnValue> in rows.rows) {
            // This removes the key from the row object itself, so the passed table loses it as
            // well.
            row.remove("\$tableId")
            debugRows[i] = row as Map<String, GnValueDebug>
            i++
            // nested row tables are wrapped as debug rows as well
            for (column: MutableMap.MutableEntry<String, GnValue> in row.entries) {
                if (column.value.datatype === DataType.ROWS) {
                    column.value.value = DtRowsDebug(column.value.value as DtRows)
                }
            }
        }
    }
    override fun dtToJsonString(): String? {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this)
    }
}
