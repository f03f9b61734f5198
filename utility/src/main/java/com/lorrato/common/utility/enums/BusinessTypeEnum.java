/*
 * Lists first-level business categories with int codes and Chinese labels; the aspect publishes
 * getValue() as the event's businessType. Codes 3 and 4 have no matching subtype codes in
 * BusinessSubtypeEnum.
 */
package com.lorrato.common.utility.enums;

/**
 * 一级业务类别
 */
public enum BusinessTypeEnum {

    /** 1 用户注册*/ 
	USER_REGISTER(1,"用户注册"),
    /** 2 用户登录*/ 
	USER_LOGIN(2,"用户登录"),
    /** 3 用户注销*/ 
	USER_LOGOUT(3,"用户注销"),
    /** 4 用户认证*/ 
	USER_VERIFY(4,"用户认证"),
	/** 5 天选融资*/
	TIANXUAN_LOAN(5,"天选融资"),
	/** 6 链上数贷融资*/
	CHAINDATA_LOAN(6,"链上数贷融资"),
	
    /** 201 用户注册*/ 
	SUP_USER_REGISTER(201,"用户注册"),
    /** 202 用户登录*/ 
	SUP_USER_LOGIN(202,"用户登录"),
	/** 203 辖内组织新增*/
	SUP_JURIS_ORG(203, "辖内组织新增"),
	/** 204 帮助和建议*/
	SUP_HELP_AND_ADVICE(204, "帮助和建议"),
	/** 205 申报模板*/
	SUP_DECLARE_TEMPLATE(205, "申报模板"),
    /** 206 申报发布*/ 
	SUP_DECLARE_RELEASE(206, "申报发布"),
	;

	
	private int value;
	private String desc;
	
	private BusinessTypeEnum(int value, String desc) {
		this.value = value;
		this.desc = desc;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Mutates the shared constant, affecting every later reader of its code.
	 */
	public void setValue(int value) {
		this.value = value;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	

	
}
