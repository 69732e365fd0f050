/*
 * Tracks one phone verification: the phone, the expected code, tokens from before and after
 * verifying, a resend cooldown and an expiry time. The public constructor stores both as absolute
 * SystemClock.elapsedRealtime deadlines, and the checks compare them with the current clock.
 * isValid accepts a match once. Being Parcelable, it can pass between Android components.
 */
package com.draviza.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

public class RegisterVerify implements Parcelable {

    public static final String PARAM_REGISTERVERIFY = "registerVerify";

    private static final long WAIT_TIME = 60000; // 发送冷却时间，60s
    private static final long TIME_OUT = 60000; // 验证码验证有效期，60s

    private String phone;
    private String verify;
    private String tokenBeforeVerify; // 验证前的token
    private String tokenAfterVerify; // 验证后的token

    private long waitTime;
    private long timeout;
    private boolean isUsed = false;

    public String getPhone() {
        return phone;
    }

    public String getVerify() {
        return verify;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }

    public String getTokenBeforeVerify() {
        return tokenBeforeVerify;
    }

    public void setTokenBeforeVerify(String tokenBeforeVerify) {
        this.tokenBeforeVerify = tokenBeforeVerify;
    }

    public String getTokenAfterVerify() {
        return tokenAfterVerify;
    }

    public void setTokenAfterVerify(String tokenAfterVerify) {
        this.tokenAfterVerify = tokenAfterVerify;
    }

    /**
     * Milliseconds left on the cooldown, floored at 0: created at clock 1000 gives waitTime 61000,
     * so at 31000 this returns 30000 and at 70000 it returns 0.
     */
    public long getWaitTime() {
        long wait = waitTime - SystemClock.elapsedRealtime();
        if (wait >= 0) {
            return wait;
        } else {
            return 0;
        }
    }

    /**
     * Reads in the same order writeToParcel writes, and the two must stay matched, or every later
     * field is misread.
     */
    private RegisterVerify(Parcel in) {
        phone = in.readString();
        verify = in.readString();
        tokenBeforeVerify = in.readString();
        tokenAfterVerify = in.readString();
        waitTime = in.readLong();
        timeout = in.readLong();
        isUsed = (in.readByte() != 0);
    }

    public RegisterVerify(String phone) {
        this.phone = phone;
        long current = SystemClock.elapsedRealtime();
        waitTime = current + WAIT_TIME;
        // Both deadlines come from one clock reading; because elapsedRealtime counts from boot,
        // parceled deadlines hold only within the same boot.
        timeout = current + TIME_OUT;
    }

    /**
     * True only strictly after the cooldown, so at exactly waitTime a new code is still refused.
     */
    public boolean newVerify() {
        long current = SystemClock.elapsedRealtime();
        return current > waitTime;
    }

    public boolean isTimeout() {
        long current = SystemClock.elapsedRealtime();
        return current > timeout;
    }

    public boolean isValid(String phone, String verify) {
        // setVerify must have run first, since verify is dereferenced; after one success isUsed
        // makes every later call return false.
        if (!isUsed && !isTimeout() && this.phone.equals(phone) && this.verify.equals(verify)) {
            isUsed = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(verify);
        dest.writeString(tokenBeforeVerify);
        dest.writeString(tokenAfterVerify);
        dest.writeLong(waitTime);
        dest.writeLong(timeout);
        dest.writeByte((byte) (isUsed ? 1 : 0));
    }

    public static final Creator<RegisterVerify> CREATOR = new Creator<RegisterVerify>() {
        @Override
        public RegisterVerify createFromParcel(Parcel in) {
            return new RegisterVerify(in);
        }

        @Override
        public RegisterVerify[] newArray(int size) {
            return new RegisterVerify[size];
        }
    };
}
