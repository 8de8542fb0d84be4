/*
 * Holds an immutable set of LightTUN tunnel settings made through a nested Builder. The builder's
 * setters replace null, empty or non-positive input with defaults, build requires a non-empty
 * server host, and the private constructor copies every field from the builder. The byte-array
 * credentials are cloned when set on the builder, again into the config and again out of each
 * getter, so callers can't alter a built config through an array they hold. hasValidAuth lets the
 * backend reject credentials of the wrong length before any connection work starts.
 */
package com.wireguard.android.backend;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Configuration class for LightTUN.
 * Contains all settings needed to establish a tunnel connection:
 * - Server credentials (host, port, wrapper key, client ID)
 * - TUN interface settings (MTU, DNS)
 */
public final class LightTUNConfig {
    // Server info
    private final String serverHost;
    private final int serverPort;

    // Auth
    private final byte[] wrapperKey;     // 32 bytes
    private final byte[] clientId;       // 8 bytes
    private final String deviceId;
    private final String configId;       // Config ID, default "shared"
    private final String expiry;

    // Interface
    private final int mtu;               // Default 1400
    private final String dns;            // Comma-separated DNS, default "8.8.8.8"
    /**
     * Stored and returned as given; it may be null because the builder gives it no default.
     */
    private final String assignedIp;

    private LightTUNConfig(@NonNull Builder builder) {
        this.serverHost = builder.serverHost;
        this.serverPort = builder.serverPort;
        // Cloned again so each built config owns arrays separate from the builder's and from any
        // other config built from the same builder.
        this.wrapperKey = builder.wrapperKey != null ? builder.wrapperKey.clone() : null;
        this.clientId = builder.clientId != null ? builder.clientId.clone() : null;
        this.deviceId = builder.deviceId;
        this.configId = builder.configId;
        this.expiry = builder.expiry;
        this.mtu = builder.mtu;
        this.dns = builder.dns;
        this.assignedIp = builder.assignedIp;
    }

    // Getters
    @NonNull public String getServerHost() { return serverHost; }
    public int getServerPort() { return serverPort; }
    /**
     * Returns a fresh copy on every call, so writing into the result leaves the stored key
     * unchanged.
     */
    @Nullable public byte[] getWrapperKey() { return wrapperKey != null ? wrapperKey.clone() : null; }
    @Nullable public byte[] getClientId() { return clientId != null ? clientId.clone() : null; }
    @NonNull public String getDeviceId() { return deviceId; }
    @NonNull public String getConfigId() { return configId; }
    @NonNull public String getExpiry() { return expiry; }
    public int getMtu() { return mtu; }
    @NonNull public String getDns() { return dns; }
    @Nullable public String getAssignedIp() { return assignedIp; }

    /**
     * Check if auth credentials are valid (32-byte wrapperKey + 8-byte clientId)
     */
    public boolean hasValidAuth() {
        // Example: a 32-byte key with a 16-byte client id fails, and so does either array being
        // null.
        return wrapperKey != null && wrapperKey.length == 32 &&
               clientId != null && clientId.length == 8;
    }

    /**
     * Builder for LightTUNConfig
     */
    public static class Builder {
        // Required fields with defaults
        private String serverHost = "";
        /**
         * Used when no port is set or setServerPort gets zero or a negative value.
         */
        private int serverPort = 51820;

        // Auth credentials
        private byte[] wrapperKey;
        private byte[] clientId;
        private String deviceId = "";
        private String configId = "shared";
        private String expiry = "";

        // Interface settings
        private int mtu = 1400;
        private String dns = "8.8.8.8";
        private String assignedIp;

        public Builder setServerHost(@Nullable String serverHost) {
            this.serverHost = serverHost != null ? serverHost : "";
            return this;
        }

        public Builder setServerPort(int serverPort) {
            // Example: 0 or -5 becomes 51820; any positive value is kept.
            this.serverPort = serverPort > 0 ? serverPort : 51820;
            return this;
        }

        public Builder setWrapperKey(@Nullable byte[] wrapperKey) {
            this.wrapperKey = wrapperKey != null ? wrapperKey.clone() : null;
            return this;
        }

        public Builder setClientId(@Nullable byte[] clientId) {
            this.clientId = clientId != null ? clientId.clone() : null;
            return this;
        }

        public Builder setDeviceId(@Nullable String deviceId) {
            this.deviceId = deviceId != null ? deviceId : "";
            return this;
        }

        public Builder setConfigId(@Nullable String configId) {
            // Both null and "" fall back to "shared", whereas setDeviceId and setExpiry keep an
            // empty string.
            this.configId = configId != null && !configId.isEmpty() ? configId : "shared";
            return this;
        }

        public Builder setExpiry(@Nullable String expiry) {
            this.expiry = expiry != null ? expiry : "";
            return this;
        }

        public Builder setMtu(int mtu) {
            this.mtu = mtu > 0 ? mtu : 1400;
            return this;
        }

        public Builder setDns(@Nullable String dns) {
            // Null and "" both fall back to the default server string; any other text is stored
            // unparsed and split on commas by the backend.
            this.dns = dns != null && !dns.isEmpty() ? dns : "8.8.8.8";
            return this;
        }

        public Builder setAssignedIp(@Nullable String assignedIp) {
            this.assignedIp = assignedIp;
            return this;
        }

        @NonNull
        public LightTUNConfig build() {
            // serverHost can't be null here because setServerHost maps null to "", so an unset or
            // null host fails this empty check.
            if (serverHost.isEmpty()) {
                throw new IllegalStateException("Server host is required");
            }
            return new LightTUNConfig(this);
        }
    }
}
