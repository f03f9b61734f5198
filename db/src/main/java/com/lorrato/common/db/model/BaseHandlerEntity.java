/*
 * Extends BaseEntity with request-scoped values (token, handling user, requesting application id
 * and name), each marked @Transient so none of them map to table columns.
 */
package com.lorrato.common.db.model;

import com.lorrato.core.view.vo.UserCacheVO;

import javax.persistence.Transient;

import lombok.Data;

@Data
public class BaseHandlerEntity extends BaseEntity{
    private static final long serialVersionUID = 1L;

    @Transient
    private String token;

    @Transient
    private UserCacheVO handler;

    @Transient
    private Long requestApplicationiId;

    @Transient
    private Long requestApplicationName;
}
