/*
 * A row for the channel join list that can be carried in a Parcel. Only the name is written to the
 * Parcel and read back from it, so the name is the only value that survives the round trip.
 */
package com.lanronor.chuecamobile.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A channel row of the join list.
 */
public class ChannelItem implements Parcelable {

    private final String name;

    public ChannelItem(String name, String description, String id) {
        this.name = name;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them, so any added field must
     * be handled in both places.
     */
    protected ChannelItem(Parcel in) {
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Creator<ChannelItem> CREATOR = new Creator<ChannelItem>() {
        @Override
        public ChannelItem createFromParcel(Parcel in) {
            return new ChannelItem(in);
        }

        @Override
        public ChannelItem[] newArray(int size) {
            return new ChannelItem[size];
        }
    };
}
