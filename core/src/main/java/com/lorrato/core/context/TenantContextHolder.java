/*
 * Holds one tenant ID per thread in a ThreadLocal; the value stays on the thread until set again,
 * and setting null makes get return null.
 */
package com.lorrato.core.context;

/**
 * 当前线程的租户ID
 */
public class TenantContextHolder {

    private static final ThreadLocal<Long> TENANT_ID = new ThreadLocal<>();

    public static Long getTenantId() {
        return TENANT_ID.get();
    }

    public static void setTenantId(Long tenantId) {
        TENANT_ID.set(tenantId);
    }
}
