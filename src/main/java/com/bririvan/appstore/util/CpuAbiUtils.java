/*
 * Reads the device's 64-bit and 32-bit ABI list properties and folds whether each is present into
 * one bitness code.
 */
package com.bririvan.appstore.util;

import android.os.SystemProperties;
import android.text.TextUtils;

public class CpuAbiUtils {

    /**
     * 得到当前cpu共支持几位
     *
     * @return 返回当前系统支持的最大位数 0:表示获取失败 1:表示只支持32为系统（arm,armeabi...） 2:表示只支持64为系统
     * (arm64...
     * ) 3:表示32为64位系统均支持
     */
    public static int getCpuBitness() {
        int cpuBitness = 0;
        // 获取cpu64位支持列表
        String abi64List = SystemProperties.get("ro.product.cpu.abilist64", "");
        // An unset property gives "", which splits into one empty element, so the emptiness check
        // on element 0 decides support.
        String[] abi64Array = abi64List.split(",");
        if (abi64Array.length > 0 && !TextUtils.isEmpty(abi64Array[0])) {
            cpuBitness = 2;
        }
        // 获取cpu32位支持列表
        String abi32List = SystemProperties.get("ro.product.cpu.abilist32", "");
        String[] abi32Array = abi32List.split(",");
        if (abi64Array.length > 0 && !TextUtils.isEmpty(abi32Array[0])) {
            // 32-bit support turns 0 into 1, or 2 into 3.
            if (cpuBitness == 0) {
                cpuBitness = 1;
            } else {
                cpuBitness = 3;
            }
        }
        return cpuBitness;
    }

}
