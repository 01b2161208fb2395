/*
 * Wraps a JSON array string of phone numbers bound to an account and answers membership questions
 * about it. Each query reparses the stored string through getBindedNumbers, normalizing every
 * entry with PhoneNumberNormalizer. The check methods normalize their own inputs the same way, so
 * both sides of each comparison share one form.
 */
package com.miui.micloudsync.miprofile;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import phone.PhoneNumberNormalizer;

/**
 * 和某个帐户关联的多个手机号码
 */
public class MiBindedNumbers {
    private static final String TAG = "MiProfileBindedNumbers";
    private String mBindedNumbers;

    public MiBindedNumbers(String bindedNumbers) {
        mBindedNumbers = bindedNumbers;
    }

    /**
     * 获取帐号绑定的所有手机号
     */
    public List<String> getBindedNumbers() {
        List<String> bindedNumbers = new ArrayList<String>(0);

        // Null or empty input returns an empty list without parsing; a JSONException is only
        // printed, so entries added before it stay in the result.
        if (!TextUtils.isEmpty(mBindedNumbers)) {
            try {
                JSONArray jsonArray = new JSONArray(mBindedNumbers);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries are trimmed before normalizing, and any that come out empty are
                    // dropped.
                    String bindNumber = jsonArray.getString(i).trim();
                    bindNumber = PhoneNumberNormalizer.normalize(bindNumber);
                    if (!TextUtils.isEmpty(bindNumber)) {
                        bindedNumbers.add(bindNumber);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "getBindedNumbers(): " + bindedNumbers.size());
        return bindedNumbers;
    }

    public boolean hasBindedNumber() {
        return !getBindedNumbers().isEmpty();
    }

    /**
     * A null collection returns false, while an empty one returns true because containsAll of
     * nothing holds.
     */
    public boolean isAllBindedNumbers(Collection<String> numbersCollection) {
        if (numbersCollection == null) {
            return false;
        }

        Collection<String> normalizedNumbers = new ArrayList<String>(numbersCollection.size());
        for (String number : numbersCollection) {
            normalizedNumbers.add(PhoneNumberNormalizer.normalize(number));
        }
        return getBindedNumbers().containsAll(normalizedNumbers);
    }

    public boolean isBindedNumber(String number) {
        return getBindedNumbers().contains(PhoneNumberNormalizer.normalize(number));
    }
}
