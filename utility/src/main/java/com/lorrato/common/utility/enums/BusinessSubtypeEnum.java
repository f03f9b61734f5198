/*
 * Lists second-level business categories, each with a double code and a Chinese label; the aspect
 * publishes getValue() as the event's businessSubtype. The integer part of every code equals the
 * code of a BusinessTypeEnum constant, such as 203.2 under SUP_JURIS_ORG 203, but nothing in the
 * code checks that an annotation pairs the two.
 */
package com.lorrato.common.utility.enums;

/**
 * 二级业务类别
 */
public enum BusinessSubtypeEnum {
	
	/** 1.x 用户注册*/
	USER_NORMAL_REGISTER_C(1.1,"普通个人用户注册"),
	USER_NORMAL_REGISTER_B(1.2,"普通企业用户注册"),
	USER_NORMAL_REGISTER_G(1.3,"普通政府用户注册"),
	USER_INVITE_REGISTER(1.4,"邀请用户注册"),
	
    /** 2.x 用户登录*/
	USER_LOGIN_MO_DOLOGIN(2.1,"轻注册登录"),

	/** 5.x 天选融资*/
	TIANXUAN_LOAN_PRODUCT(5.1,"天选产品查看"),
	TIANXUAN_LOAN_APPLY(5.2,"天选融资申请"),
	/** 6.x 链上数贷*/
	CHAINDATA_LOAN_PRODUCT(6.1,"链上数贷产品查看"),
	CHAINDATA_LOAN_APPLY(6.2,"链上数贷融资申请"),

	/**201 用户注册*/
	SUP_USER_REGISTER_SUBMIT(201.1,"用户注册"),
	/**202 用户登录*/
	SUP_USER_LOGIN_SUBMIT(202.1,"用户登录"),
	SUP_USER_LOGIN_SWITCH(202.2,"用户切换身份"),
	/**203 辖内组织新增*/
	SUP_JURIS_ORG_ADD_SUBMIT(203.1, "辖内组织新增提交"),
	SUP_JURIS_ORG_IMPORT_SUBMIT(203.2, "辖内组织导入提交"),
	/**204 帮助和建议*/
	SUP_HELP_AND_ADVICE_ADD_SUBMIT(204.1,"帮助和建议新增"),
	SUP_HELP_AND_ADVICE_Reply_SUBMIT(204.2,"帮助和建议回复"),
	/**205 申报模板*/
	SUP_DECLARE_TEMPLATE_ADD_SUBMIT(205.1,"申报模板新增提交"),
	SUP_DECLARE_TEMPLATE_MODIFY_SUBMIT(205.2,"申报模板修改提交"),
	SUP_DECLARE_TEMPLATE_DELETE_SUBMIT(205.3,"申报模板删除提交"),
	/**206 申报发布*/
	SUP_DECLARE_RELEASE_ADD_SUBMIT(206.1,"申报发布新增提交"),
	SUP_DECLARE_RELEASE_PUBLISH_SUBMIT(206.2,"申报发布提交"),
	SUP_DECLARE_RELEASE_MODIFY_SUBMIT(206.3,"申报发布修改提交"),
	SUP_DECLARE_RELEASE_INVALID_SUBMIT(206.4,"申报发布作废提交"),
	;


	private double value;

	private String desc;

	private BusinessSubtypeEnum(double value, String desc) {
		this.value = value;
		this.desc = desc;
	}

	public double getValue() {
		return value;
	}

	/**
	 * Changes the code on the shared enum constant, so every later use in the same JVM sees the
	 * new value.
	 */
	public void setValue(double value) {
		this.value = value;
	}


	public String getDesc() {
		return desc;
	}

	/**
	 * Like setValue, this alters the label for every user of the constant.
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}



}
