/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for the three user
 * fields.
 */
package com.lorrato.core.view.vo;

import lombok.Data;

/**
 * 缓存中的登录用户
 */
@Data
public class UserCacheVO {

    private Long userId;

    private Long orgId;

    private String telephone;
}
