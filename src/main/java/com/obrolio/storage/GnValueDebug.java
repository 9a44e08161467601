package com.obrolio.storage;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsDebug;

/**
 * A copy of a GnValue for the debug JSON of DtRowsDebug: a nested table is copied as DtRowsDebug,
 * so printing rows leaves the live values as they are.
 */
public class GnValueDebug extends GnValue {

    public GnValueDebug(GnValue source) {
        super(source);
        if (source.getDatatype() == DataType.ROWS && source.getValue() instanceof DtRows) {
            setValue(new DtRowsDebug((DtRows) source.getValue()));
        }
    }
}
