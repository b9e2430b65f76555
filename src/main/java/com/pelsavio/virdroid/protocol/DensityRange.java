package com.pelsavio.virdroid.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display info extended with a density range, sent as "maxdst" and "mindst" next to the parent's
 * fields.
 */
public class DensityRange extends ClientDisplayInfo implements Serializable {

    public int maxDensity;

    public int minDensity;

    public DensityRange() {
        // Starts at zero; real values arrive through fromJson.
        super(0, 0, 0);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jo = super.toJson();
        jo.put("maxdst", maxDensity);
        jo.put("mindst", minDensity);
        return jo;
    }

    @Override
    public void fromJson(JSONObject jo) throws JSONException {
        super.fromJson(jo);
        // getInt throws JSONException if either key is absent.
        maxDensity = jo.getInt("maxdst");
        minDensity = jo.getInt("mindst");
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", ").append(String.format("maxDensity=%d, minDensity=%d", maxDensity, minDensity));
        return sb.toString();
    }
}
