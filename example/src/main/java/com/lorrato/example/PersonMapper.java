/*
 * MyBatis mapper for Person that declares no methods of its own; insert and selectByPrimaryKey
 * come from BaseMapper.
 */
package com.lorrato.example;

import com.lorrato.common.db.base.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PersonMapper extends BaseMapper<Person> {
}
