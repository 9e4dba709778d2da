/*
 * Carries a user id and a session state across a process boundary as a Parcelable. The private
 * Parcel constructor reads the fields in the order writeToParcel writes them, and CREATOR is what
 * the framework uses to rebuild instances.
 */
package com.galdador.aop.service.callback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user session that the CCD service reports through onUserSessionChange: whose session it is
 * and its state. Parcelled as the user id, then the state.
 */
public class UserSession implements Parcelable {

    public long userId;
    public int state;

    public UserSession(long userId, int state) {
        this.userId = userId;
        this.state = state;
    }

    /**
     * Reads must mirror writeToParcel, long first and then int, or both fields come back wrong.
     */
    private UserSession(Parcel in) {
        userId = in.readLong();
        state = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeInt(state);
    }

    public static final Parcelable.Creator<UserSession> CREATOR = new Parcelable.Creator<UserSession>() {
        @Override
        public UserSession createFromParcel(Parcel in) {
            return new UserSession(in);
        }

        @Override
        public UserSession[] newArray(int size) {
            return new UserSession[size];
        }
    };
}
