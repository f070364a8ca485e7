/*
 * Holds the top-level project configuration parsed by Gson: id, integration keys, observability
 * settings, locale, name, status and proxy domain. As a Parcelable it writes and reads these
 * fields in one shared order. Integration keys travel as a typed list through
 * IntegrationKey.CREATOR, and observability as a nested Parcelable. Only the observability section
 * has a getter.
 */
package com.tordaza.networkmodels.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Parcelable.Creator;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ProjectConfig implements Parcelable {
    public static final Creator<ProjectConfig> CREATOR = new ProjectConfigCreator();
    @SerializedName("id")
    private String projectId;
    @SerializedName("integration_keys")
    private List<IntegrationKey> integrationKeys;
    @SerializedName("observability")
    private ObservabilityConfig observability;
    @SerializedName("locale")
    private String locale;
    @SerializedName("name")
    private String name;
    @SerializedName("status")
    private String status;
    @SerializedName("proxy_domain")
    private String proxyDomain;

    public ProjectConfig(Parcel in) {
        projectId = in.readString();
        // createTypedArrayList pairs with writeTypedList below and returns null when a null list
        // was written, so a missing key list stays null across a round trip.
        integrationKeys = in.createTypedArrayList(IntegrationKey.CREATOR);
        observability = in.readParcelable(ObservabilityConfig.class.getClassLoader());
        locale = in.readString();
        name = in.readString();
        status = in.readString();
        proxyDomain = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(projectId);
        dest.writeTypedList(integrationKeys);
        dest.writeParcelable(observability, flags);
        dest.writeString(locale);
        dest.writeString(name);
        dest.writeString(status);
        dest.writeString(proxyDomain);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ObservabilityConfig getObservability() {
        return observability;
    }
}
