/*
 * A request body that carries a version key and an integer platform code. Gson writes them under
 * the keys "versionKey" and "platform". The fields are public and also have a getter and setter,
 * and both routes change the same values.
 */
package com.tordaza.networkmodels.logging;

import com.google.gson.annotations.SerializedName;

public class RefreshDDKeyRequest {

    @SerializedName("versionKey")
    public String versionKey;

    @SerializedName("platform")
    public int platform;

    public RefreshDDKeyRequest(String versionKey,int platform){
        this.versionKey=versionKey;
        this.platform = platform;
    }

    public String getVersionKey() {
        return versionKey;
    }

    public void setVersionKey(String versionKey) {
        this.versionKey = versionKey;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

}
