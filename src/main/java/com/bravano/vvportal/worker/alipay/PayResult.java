/*
 * Reads the resultStatus field out of a payment result string; the other fields are not kept.
 */
package com.bravano.vvportal.worker.alipay;

import android.text.TextUtils;

/**
 * The answer of PayTask.pay: "resultStatus={9000};result={...};memo={...}". 9000 paid, 8000 waiting
 * for confirmation, anything else failed.
 */
public class PayResult {

    private String resultStatus;

    public PayResult(String rawResult) {
        resultStatus = getValue(rawResult, "resultStatus");
    }

    private static String getValue(String raw, String key) {
        if (TextUtils.isEmpty(raw)) return null;
        String prefix = key + "={";
        int start = raw.indexOf(prefix);
        if (start < 0) return null;
        start += prefix.length();
        // The value runs to the first "}" after "{": "resultStatus={9000};memo={}" gives "9000". A
        // missing key, a missing brace or an empty string gives null.
        int end = raw.indexOf("}", start);
        return end < 0 ? null : raw.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
