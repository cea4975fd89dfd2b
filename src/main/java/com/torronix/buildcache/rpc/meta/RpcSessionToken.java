package com.torronix.buildcache.rpc.meta;

/**
 * Session token sent in the X-Build-Cache-Node-Session-Token header. Two tokens are equal when
 * their values are.
 */
public final class RpcSessionToken {

    public final String value;

    public RpcSessionToken(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return value.equals(((RpcSessionToken) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // The value is a credential, so it is not printed.
        return "RpcSessionToken(***)";
    }
}
