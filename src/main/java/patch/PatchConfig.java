/*
 * Patch download limits read from JSON by Gson under the serialized names patchVer, patchSize and
 * patchNum, with a fallback default.
 */
package patch;

import com.google.gson.annotations.SerializedName;

/**
 * 补丁配置对象
 */
public class PatchConfig {
    /**
     * 默认配置：一次性下载补丁大小 33554432l = 1024 * 1024 * 32 = 32m，数量 10
     */
    public static final PatchConfig DEFAULT = new PatchConfig(33554432l, 10);

    /**
     * 补丁包版本
     */
    @SerializedName("patchVer")
    private final String version;

    /**
     * 一次性下载补丁大小
     */
    @SerializedName("patchSize")
    private final long size;

    /**
     * 一次性下载补丁数量
     */
    @SerializedName("patchNum")
    private final int num;

    /**
     * Configs built in code always carry version "0"; other versions come only from
     * deserialization, which fills the final fields directly.
     */
    public PatchConfig(long size, int num) {
        this.version = "0";
        this.size = size;
        this.num = num;
    }

    public String getVersion() {
        return version;
    }

    public long getSize() {
        return size;
    }

    public int getNum() {
        return num;
    }
}
