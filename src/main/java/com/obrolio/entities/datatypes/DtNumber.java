package com.obrolio.entities.datatypes;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.utils.NumberUtils;

/**
 * @brief Number data type holder
 */
public class DtNumber implements DtDataType, DtWithFormat
{
    private static final String DEFAULT_FORMAT = "0.00";

    private String format = DEFAULT_FORMAT;
    private Double number;
    /**
     * Only stored and exposed here; toString does not read it.
     */
    private boolean isTrim;

    public DtNumber()
    {
        // Only this constructor sets a default of 0.0.
        number = 0.0;
    }

    public DtNumber(double number)
    {
        this.number = number;
    }

    /**
     * Stores the format as given. Unlike setFormat, "default" is not mapped to "0.00" here, and
     * null is accepted.
     */
    public DtNumber(Double number, String format){
        this.number = number;
        this.format = format;
    }

    public DtNumber(Integer number)
    {
        this.number = Double.valueOf(number);
    }

    public DtNumber(Long number)
    {
        this.number = Double.valueOf(number);
    }

    public DtNumber(String number)
    {

        try {
            // A null or unparsable string prints the exception and throws it on to the caller.
            this.number =  Double.parseDouble(number);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public double getNumber()
    {
        // A number left null (null constructor argument) reads as 0.0.
        return this.number == null ? 0.0 : this.number;
    }

    public void setNumber(Double number)
    {
        this.number = number;
    }

    public boolean isTrim() {
        return isTrim;
    }

    public void setTrim(boolean isTrim) {
        this.isTrim = isTrim;
    }

    public String getFormat() {
        return this.format;
    }

    @Override
    public void setFormat(String format) {
        // A null format falls back to the default as "default" does.
        if(format == null || format.equals("default")){
            this.format = DEFAULT_FORMAT;
        }else{
            this.format = format;
        }
    }

    @Override
    public String toString() {
        if(number!=null){
            // The double is turned into a string first, so 3.14159 is passed as "3.14159" along
            // with the format, for example "0.00".
            return NumberUtils.formatNumber(format, String.valueOf(number));
        }else{
            return super.toString();
        }
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtNumber.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
