package com.obrolio.entities.datatypes;

import com.obrolio.entities.BankDetails;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Bank details data type holder; the list starts empty and the setter keeps the caller's list
 */
public class DtBankDetails implements DtDataType
{
    private List<BankDetails> bankDetails = new ArrayList<>();

    public DtBankDetails(){};

    public List<BankDetails> getBankDetails() {
        return bankDetails;
    }

    public void setBankDetails(List<BankDetails> bankDetails) {
        this.bankDetails = bankDetails;
    }

    @Override
    public DtDataType dtFromJsonString(String dataTypeString) {
        return DtJson.read(dataTypeString, DtBankDetails.class);
    }

    @Override
    public String dtToJsonString() {
        return DtJson.write(this);
    }
}
