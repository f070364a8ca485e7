/*
 * A task record that passes between Android components as a Parcelable, with createdAt also mapped
 * by Gson. writeToParcel and the Parcel constructor use the same field order: taskId, groupName,
 * category, name, details, createdAt. Changing one without the other would read values into the
 * wrong fields. CREATOR is a TaskInfoCreator instance.
 */
package com.tordaza.networkmodels.tasklist;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class TaskInfo implements Parcelable {
    public static final Creator<TaskInfo> CREATOR = new TaskInfoCreator();
    /**
     * Stays at -1 after the no-arg constructor until it is assigned.
     */
    public long taskId = -1L;
    public String name;
    public String groupName;

    public String category;
    public String details;

    @SerializedName("createdAt")
    @Expose
    private long createdAt;

    public TaskInfo(Parcel parcel) {
        // Reads must follow exactly the write order in writeToParcel, two longs around four
        // strings.
        this.taskId = parcel.readLong();
        this.groupName = parcel.readString();
        this.category = parcel.readString();
        this.name = parcel.readString();
        this.details = parcel.readString();
        this.createdAt = parcel.readLong();
    }

    public TaskInfo() {
    }

    public final int describeContents() {
        return 0;
    }

    /**
     * Writes in the same order the Parcel constructor reads. The flags argument i is not used.
     */
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.taskId);
        parcel.writeString(this.groupName);
        parcel.writeString(this.category);
        parcel.writeString(this.name);
        parcel.writeString(this.details);
        parcel.writeLong(this.createdAt);
    }

    @Override
    public final String toString() {
        // Returns name as it is, so this gives null when no name has been set.
        return this.name;
    }


}
