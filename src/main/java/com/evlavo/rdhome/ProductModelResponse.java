/*
 * Gson maps a response's model_url and error JSON fields onto this object, and either stays null
 * when absent.
 */
package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

public class ProductModelResponse {
    @SerializedName("model_url")
    private String modelUrl;

    @SerializedName("error")
    private String error;

    public String getModelUrl() { return modelUrl; }
    public String getError() { return error; }
}
