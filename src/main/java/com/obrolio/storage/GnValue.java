/*
 * GnValue holds one stored value together with its DataType, the ids of its table, column and
 * containing row, an optional map of string settings and a boolean flag. valueToString turns the
 * value into display text by switching on the datatype. Scalar types use the typed wrapper's
 * toString, list types (email, phone, media) become numbered "row i" blocks, and ROWS and
 * ROWSCOLUMN are expanded only when the caller asks for it. Null values print as "NULL", and each
 * typed rendering logs its elapsed time under the SPEED log group. The static
 * getTextValueFromGnValue builds delimited text for TEXT, PHONENUMBERS and EMAIL values,
 * optionally applying a format to copies of each entry.
 */
package com.obrolio.storage;

import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtInteger;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtRowsDebug;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GnValue {

    /**
     * Only stored, returned and copied in this class; nothing here changes behaviour based on it.
     * It is package-private, so code in the same package can also set it directly.
     */
    boolean isGetPointerValue = false;
    private String containingRow_Id;
    private String column_Id;
    private String table_Id;
    /**
     * Held as a plain Object; the class it must have depends on datatype, for example DtNumber for
     * NUMBER or DtMedia for AUDIO, and that is only checked when the value is rendered.
     */
    private Object value;
    private DataType datatype;

    /**
     * Stays null until addXmlSetting or setXmlSettings is called. getXmlSetting dereferences it
     * directly, so callers must populate it first.
     */
    Map<String, String> xmlSettings;
    /**
     * The canonical class name, passed as the tag for every log call made from this class.
     */
    private static final String TAG = GnValue.class.getCanonicalName();

    /**
     * Leaves every field null and the flag false; with a null datatype, valueToString takes the
     * untyped path.
     */
    public GnValue(){ }

    //function to create a copy of GnValue
    public GnValue(GnValue gnv) {
        // Copies field by field, so the value object and the settings map are shared with the
        // source; adding a setting through one instance is visible through the other.
        this.datatype = gnv.getDatatype();
        this.value = gnv.getValue();
        this.column_Id = gnv.getColumn_Id();
        this.table_Id = gnv.getTable_Id();
        this.containingRow_Id = gnv.getContainingRow_Id();
        this.xmlSettings = gnv.getXmlSettings();
        this.isGetPointerValue = gnv.isGetPointerValue();
    }

    /**
     * The datatype stays null, so this value renders as its own toString, or "NULL" when the
     * object is null.
     */
    public GnValue(Object object) {
        this.value = object;
    }

    public DataType getDatatype() {
        return datatype;
    }

    /**
     * No check is made against the current value; a mismatch only shows up when valueToString
     * casts the value.
     */
    public void setDatatype(DataType datatype) {
        this.datatype = datatype;
    }

    /**
     * Class.cast accepts null and throws ClassCastException for a wrong type; that exception is
     * caught and null is returned instead. For example, a NUMBER holding a String returns null
     * here, and the caller's toString on it then throws a NullPointerException.
     */
    public <T> T getValue(Class<T> tClass) {
        try {
            return tClass.cast(value);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    public Object getValue() {
        return value;
    }

    /**
     * Replaces the value without touching datatype, so callers that change the kind of value must
     * also call setDatatype.
     */
    public void setValue(Object object) {
        this.value = object;
    }

    public String getTable_Id() {
        return table_Id;
    }

    public void setTable_Id(String table_Id) {
        this.table_Id = table_Id;
    }

    public String getColumn_Id() {
        return column_Id;
    }

    public void setColumn_Id(String column_Id) {
        this.column_Id = column_Id;
    }


    public String getContainingRow_Id() {
        return containingRow_Id;
    }

    public void setContainingRow_Id(String containingRow_Id) {
        this.containingRow_Id = containingRow_Id;
    }

    public Map<String, String> getXmlSettings() {
        return xmlSettings;
    }

    public void setXmlSettings(Map<String, String> xmlSettings) {
        this.xmlSettings = xmlSettings;
    }

    public boolean isGetPointerValue() {
        return isGetPointerValue;
    }

    public void setIsGetPointerValue(boolean calculateValue) {
        this.isGetPointerValue = calculateValue;
    }

    /**
     * Creates the map lazily on first use; a repeated key overwrites the earlier value because
     * HashMap.put replaces it.
     */
    public void addXmlSetting(String key,String val){
        if(this.xmlSettings == null){
            this.xmlSettings = new HashMap<>();
        }
        this.xmlSettings.put(key,val);
    }

    /**
     * Throws NullPointerException when no settings have been added or set yet; returns null for a
     * key that is absent.
     */
    public String getXmlSetting(String key){
        return this.xmlSettings.get(key);
    }

    /**
     * Goes through valueToString(false), so ROWS and ROWSCOLUMN values print their placeholder
     * sentence here instead of their contents.
     */
    @Override
    public String toString() {
        return valueToString();
    }

    public String valueToString() {
        return valueToString(false);
    }

    /**
     * With acceptRowsBackToClient false, ROWS and ROWSCOLUMN return a fixed placeholder instead of
     * being expanded; every other type ignores the flag.
     */
    public String valueToString(boolean acceptRowsBackToClient){
        String retVal = "";
        // The start time is taken before the datatype check, but only the typed path reaches the
        // log call at the end.
        Long iStartTime = System.currentTimeMillis();

        String str = null;
        // A missing datatype returns right away, so untyped values skip both the try block and the
        // SPEED log entry.
        if(getDatatype() == null){
            // untyped values are returned directly, without timing
            if(getValue() != null){
                return getValue().toString();
            }else{
                return "NULL";
            }
        }else {
            try {
                switch (getDatatype()) {
                    // The scalar cases below share one pattern: a null value gives "NULL",
                    // otherwise getValue(Class) casts to the expected wrapper. If the cast fails
                    // it returns null, the toString call throws, and the outer catch produces
                    // "Unable to retrieve value!".
                    case NUMBER:
                        if(getValue() != null)
                            retVal = getValue(DtNumber.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    case ASSIGNMENT:
                        if(getValue() != null)
                            retVal = getValue(DtAssignment.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    case DATE:
                        if(getValue() != null)
                            retVal = getValue(DtDate.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    case DATETIME:
                        if(getValue() != null)
                            retVal = getValue(DtDateTime.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    case STATUS:
                        if(getValue() != null)
                            retVal = getValue(DtStatus.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    case INTEGER:
                        if(getValue() != null)
                            retVal = getValue(DtInteger.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    case COUNTER:
                        if(getValue() != null)
                            retVal = getValue(DtCounter.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    case LONG:
                        if(getValue() != null)
                            retVal = getValue(DtLong.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    // TEXT accepts a DtText or any other object and uses its toString in both
                    // cases.
                    case TEXT:
                        if(getValue() != null){
                            if(getValue() instanceof DtText){
                                retVal = getValue(DtText.class).toString();
                            }else{
                                retVal = getValue().toString();
                            }
                        } else
                            retVal = "NULL";
                        break;
                    case TIME:
                        if(getValue() != null)
                            retVal = getValue(DtTime.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    // No cast is made here, so any object type is rendered through its own
                    // toString.
                    case DATETIMEDIFF:
                        if(getValue() != null)
                            retVal = getValue().toString();
                        else
                            retVal = "NULL";
                        break;
                    // Uses the enum's current key, not its toString; if that key is null, retVal
                    // ends up null and is replaced with "Unable to retrieve value!".
                    case ENUM:
                        if(getValue() != null)
                            retVal = getValue(DtEnum.class).getCurrentKey();
                        else
                            retVal = "NULL";
                        break;
                    // str is only created inside the loop, so an empty list leaves it null and
                    // prints "NULL". Two entries print as "\nrow 0\nName : address\n\nrow 1\n...",
                    // with each block starting with a newline.
                    case EMAIL:
                        if (getValue() != null) {
                            // A direct cast, so a value that is not a DtEmail throws
                            // ClassCastException; the outer catch then sees a null str, and the
                            // result is "Unable to retrieve value!".
                            DtEmail dt = (DtEmail) getValue();
                            for (int i = 0; i < dt.getEmails().size(); i++) {
                                if (str == null) {
                                    str = "";
                                }
                                str += "\nrow " + i + "\n";
                                // The instanceof test also fails for null entries, which then get
                                // only their row header.
                                if (dt.getEmails().get(i) instanceof EmailAddress) {
                                    EmailAddress item = dt.getEmails().get(i);
                                    str += item.getName() + " : " + item.getEmail() + "\n";
                                }
                            }
                        }
                        if(str != null){
                            retVal = str;
                        } else
                            retVal = "NULL";
                        break;
                    case GPS:
                        if(getValue() != null)
                            retVal = getValue(DtGps.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    case IBEACON:
                        if(getValue() != null)
                            retVal = getValue(DtIBeacon.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    // Same rules as EMAIL: an empty list gives "NULL" and a wrong value type gives
                    // "Unable to retrieve value!". Each entry prints its name, number and info
                    // separated by " : ".
                    case PHONENUMBERS:
                        if(getValue() != null) {
                            DtPhoneNumbers dt = (DtPhoneNumbers) getValue();
                            for (int i = 0; i < dt.getPhoneNumbers().size(); i++){
                                if (str == null) {
                                    str = "";
                                }
                                str += "\nrow "+i+"\n";
                                if(dt.getPhoneNumbers().get(i) instanceof  PhoneNumber){
                                    PhoneNumber item = dt.getPhoneNumbers().get(i);
                                    str += item.getName() + " : " + item.getPhoneNumber() + " : "+item.getInfo()+"\n";
                                }
                            }
                        }
                        if(str != null){
                            retVal = str;
                        } else
                            retVal = "NULL";
                        break;
                    case POINTER:
                        if(getValue() != null)
                            retVal = getValue(DtPointer.class).toString();
                        else
                            retVal = "NULL";
                        break;
                    // When expansion is allowed, only a DtRows value is rendered, by wrapping it
                    // in a DtRowsDebug and producing its JSON string; any other value, including
                    // null, gives "NULL".
                    case ROWS:
                        if(acceptRowsBackToClient == false){
                            retVal = "Rows will not be printed due to speed issue it steals time in processing.";
                        }else {
                            if (getValue() instanceof DtRows) {
                                // Debugging original Rows
                                DtRows rows = (DtRows) getValue();
                                DtRowsDebug rows_debug = new DtRowsDebug();
                                rows_debug.setDebugRows(rows);
                                str = rows_debug.dtToJsonString();
                            }

                            if (str != null) {
                                retVal = str;
                            } else
                                retVal = "NULL";
                        }
                        break;
                    // Unlike ROWS, this branch starts str at "\n", so a non-null value of an
                    // unrecognised type prints as a single newline rather than "NULL".
                    case ROWSCOLUMN:
                        if(acceptRowsBackToClient == false){
                            retVal = "RowsColumn will not be printed due to speed issue it steals time in processing.";
                        }else {
                            Object rows = getValue();
                            if (rows != null) {
                                str = "\n";
                                if (getValue() instanceof DtRowsColumn) {
                                    DtRowsColumn rowsColumn = (DtRowsColumn) getValue();
                                    // The cast requires an ArrayList; any other List
                                    // implementation throws, and the outer catch returns the "\n"
                                    // built so far.
                                    List<GnValue> gnvLst = (ArrayList<GnValue>) rowsColumn.getRowsColumn();
                                    for (int i = 0; i < gnvLst.size(); i++) {
                                        str += "row " + i + "\n";
                                        if (gnvLst.get(i) instanceof GnValue) {
                                            // Each nested value is rendered with expansion
                                            // allowed, so nested rows are printed in full; each
                                            // nested call also logs its own timing entry.
                                            str += gnvLst.get(i).valueToString(true) + "\n";
                                        }
                                    }
                                } else if (getValue() instanceof List<?>) {
                                    List<DtText> dt = (ArrayList<DtText>) getValue();
                                    for (int i = 0; i < dt.size(); i++) {
                                        str += "row " + i + "\n";
                                        if (dt.get(i) instanceof DtText) {
                                            DtText item = dt.get(i);
                                            str += item.getText() + "\n";
                                        }
                                    }
                                }
                                retVal = str;
                            } else
                                retVal = "NULL";
                        }
                        break;
                    case AUDIO:
                        // Unlike EMAIL, str starts empty, so an empty list gives "\n" rather than
                        // "NULL". Only a DtMedia value is accepted; anything else prints "NULL".
                        str = "";
                        if (getValue() instanceof DtMedia) {
                            str+= "\n";
                            // Entries that are not MediaAddress, including nulls, get only their
                            // row header.
                            List<MediaAddress> dt = ((DtMedia) getValue()).getMediaAddress();
                            for (int i = 0; i < dt.size(); i++) {
                                str += "row " + i + "\n";
                                if (dt.get(i) instanceof MediaAddress) {
                                    MediaAddress item = dt.get(i);
                                    str += item.getMediaAddress() + "\n";
                                }
                            }
                            retVal = str;
                        } else
                            retVal = "NULL";
                        break;
                    case VIDEO:
                        // Same rules as AUDIO: an empty list gives "\n" and a non-DtMedia value gives
                        // "NULL".
                        str = "";
                        if (getValue() instanceof DtMedia) {
                            str+= "\n";
                            List<MediaAddress> dt = ((DtMedia) getValue()).getMediaAddress();
                            for (int i = 0; i < dt.size(); i++) {
                                str += "row " + i + "\n";
                                if (dt.get(i) instanceof MediaAddress) {
                                    MediaAddress item = dt.get(i);
                                    str += item.getMediaAddress() + "\n";
                                }
                            }
                            retVal = str;
                        } else
                            retVal = "NULL";
                        break;
                    case PICTURES:
                        // Same rules as AUDIO: an empty list gives "\n" and a non-DtMedia value gives
                        // "NULL".
                        str = "";
                        if (getValue() instanceof DtMedia) {
                            str+= "\n";
                            List<MediaAddress> dt = ((DtMedia) getValue()).getMediaAddress();
                            for (int i = 0; i < dt.size(); i++) {
                                str += "row " + i + "\n";
                                if (dt.get(i) instanceof MediaAddress) {
                                    MediaAddress item = dt.get(i);
                                    str += item.getMediaAddress() + "\n";
                                }
                            }
                            retVal = str;
                        } else
                            retVal = "NULL";
                        break;
                    case DOCUMENTS:
                    case SIGNATURES:
                        // Same rules as AUDIO: an empty list gives "\n" and a non-DtMedia value gives
                        // "NULL".
                        str = "";
                        if (getValue() instanceof DtMedia) {
                            str+= "\n";
                            List<MediaAddress> dt = ((DtMedia) getValue()).getMediaAddress();
                            for (int i = 0; i < dt.size(); i++) {
                                str += "row " + i + "\n";
                                if (dt.get(i) instanceof MediaAddress) {
                                    MediaAddress item = dt.get(i);
                                    str += item.getMediaAddress() + "\n";
                                }
                            }
                            retVal = str;
                        } else
                            retVal = "NULL";
                        break;
                    // Datatypes with no case of their own fall back to the value's toString, or
                    // "NULL".
                    default:
                        if(getValue() != null)
                            retVal = getValue().toString();
                        else
                            retVal = "NULL";
                        break;
                }
            }catch (Exception e){
                // Catches the ClassCastException from the direct casts and the
                // NullPointerException that follows a failed getValue(Class). The result is then
                // whatever str held, which is null for most branches.
                e.printStackTrace();
                // fall back to whatever text was built before the failure
                retVal = str;
            }
        }

        // A null result comes from an exception before str was set, or from a null enum key.
        if(retVal == null){
            retVal = "Unable to retrieve value!";
        }
        Long iEndTime = System.currentTimeMillis();
        // The elapsed time is logged in seconds, so a call taking 1250 ms logs 1.25.
        double iTimeTaken = (double)(iEndTime-iStartTime)/1000.0;
        Logger.log(LogGroup.SPEED,TAG,"valueToString(): "+iTimeTaken);
        return retVal;
    }

    /**
     * create string representation of text value
     * @param gnValue
     * @param delim
     * @param textFormat - optional format when accepting phone or email
     * @return  string representation of text value
     */
    public static String getTextValueFromGnValue(GnValue gnValue,String delim,String textFormat) {
        // A null delimiter defaults to ";"; an empty delimiter is kept, and the entries are then
        // joined with nothing between them.
        if(delim == null){
            delim = ";";
        }
        String str = "";
        // A null GnValue and a null inner value are treated alike: the case is logged under the
        // ACTION group and an empty string is returned.
        if(gnValue != null && gnValue.getValue() != null) {
            // A non-null value with no datatype is returned as its own text, as in valueToString.
            if(gnValue.getDatatype() == null){
                return gnValue.getValue().toString();
            }
            // Datatypes other than TEXT, PHONENUMBERS and EMAIL produce an empty string.
            switch (gnValue.getDatatype()) {
                case TEXT:
                    // As in valueToString, TEXT also accepts a raw non-DtText value and uses its
                    // toString.
                    str += gnValue.getValue().toString();
                    break;
                case PHONENUMBERS:
                    // A direct cast with no catch in this method, so a value that is not a
                    // DtPhoneNumbers makes the ClassCastException reach the caller.
                    List<PhoneNumber> phonenumbers = ((DtPhoneNumbers) gnValue.getValue()).getPhoneNumbers();
                    // Every entry is followed by the delimiter, the last one included, so two
                    // numbers A and B give "A;B;" with the default delimiter.
                    for (PhoneNumber phonenumber : phonenumbers) {
                        // With a format given, a new PhoneNumber carries over the info, name and
                        // number plus the format, so the entries stored in the list are left
                        // unchanged.
                        if(textFormat != null){
                            PhoneNumber phnNumb = new PhoneNumber();
                            phnNumb.setInfo(phonenumber.getInfo());
                            phnNumb.setName(phonenumber.getName());
                            phnNumb.setPhoneNumber(phonenumber.getPhoneNumber());
                            phnNumb.setFormat(textFormat);
                            phonenumber = phnNumb;
                        }
                        String phonenbr = phonenumber.toString();
                        str += phonenbr + delim;
                    }
                    break;
                case EMAIL:
                    // Same rules as PHONENUMBERS: a value of the wrong type throws to the caller,
                    // and each address is followed by the delimiter.
                    List<EmailAddress> emails = ((DtEmail) gnValue.getValue()).getEmails();
                    for (EmailAddress email : emails) {
                        // Formatting is applied to a new EmailAddress holding only the email and
                        // name, so the stored entry is not modified.
                        if(textFormat != null){
                            EmailAddress emaAddr = new EmailAddress();
                            emaAddr.setEmail(email.getEmail());
                            emaAddr.setName(email.getName());
                            emaAddr.setFormat(textFormat);
                            email = emaAddr;
                        }
                        String mail = email.toString();
                        str += mail + delim;
                    }
                    break;
                default:
                    break;
            }
        }else{
            String errMsg ="GnValue or internal value is null. Returning null";
            Logger.log(LogGroup.ACTION, TAG, errMsg);
            return "";
        }
        return str;
    }
}
