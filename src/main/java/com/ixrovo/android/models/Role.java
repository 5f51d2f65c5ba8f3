package com.ixrovo.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Account role. id is the local row id; serverId is the role's id on the web service (read from
 * the roles call as server_id).
 */
public class Role extends Model implements Parcelable {

    private String name;
    private int serverId;

    public Role() {
    }

    protected Role(Parcel in) {
        id = in.readInt();
        name = in.readString();
        serverId = in.readInt();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(serverId);
    }

    public static final Creator<Role> CREATOR = new Creator<Role>() {
        @Override
        public Role createFromParcel(Parcel in) {
            return new Role(in);
        }

        @Override
        public Role[] newArray(int size) {
            return new Role[size];
        }
    };
}
