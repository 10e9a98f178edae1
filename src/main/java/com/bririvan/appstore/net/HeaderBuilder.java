package com.bririvan.appstore.net;

import android.content.Context;

import com.bririvan.appstore.util.CpuAbiUtils;

import app.util.DeviceUtils;

import java.util.HashMap;

public class HeaderBuilder {

    /**
     * Adds the headers that name this client to the server: its version code, dial channel and
     * CPU bitness. Every value is a string, never null, as Headers.of requires.
     */
    public static void addHeaders(HashMap<String, String> headers, Context context) {
        headers.put("versionCode", DeviceUtils.getVersionCode(context) + "");
        headers.put("channel", DeviceUtils.getDialChannel());
        headers.put("cpuBitness", CpuAbiUtils.getCpuBitness() + "");
    }
}
