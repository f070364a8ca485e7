/*
 * A response body with a single string that Gson maps to and from the JSON key "ddk". A
 * constructor, a getter and a setter give access to it.
 */
package com.tordaza.networkmodels.logging;

import com.google.gson.annotations.SerializedName;

public class RefreshDDKeyResponse {

    @SerializedName("ddk")
    public String ddk;

    public RefreshDDKeyResponse(String ddk){
        this.ddk=ddk;
    }
    public String getDdk() {
        return ddk;
    }

    public void setDdk(String ddk) {
        this.ddk = ddk;
    }

}
