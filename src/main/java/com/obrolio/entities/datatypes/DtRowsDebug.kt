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
     * Keys debugRows by zero-based row position. Copies of the row values are stored, so the
     * passed table keeps its "$tableId" keys and its nested rows.
     */
    fun enumerateRows(rows: DtRows) {
        var i = 0
        for (row: MutableMap<String, GnValue> in rows.rows) {
            val debugRow = HashMap<String, GnValueDebug>()
            // nested row tables are wrapped as debug rows by GnValueDebug
            for (column: MutableMap.MutableEntry<String, GnValue> in row.entries) {
                if (column.key != "\$tableId") {
                    debugRow[column.key] = GnValueDebug(column.value)
                }
            }
            debugRows[i] = debugRow
            i++
        }
    }
    override fun dtToJsonString(): String? {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this)
    }
}
