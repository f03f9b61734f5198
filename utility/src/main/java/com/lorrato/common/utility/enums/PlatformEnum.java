package com.lorrato.common.utility.enums;

/**
 * 登录端类型枚举
 * 
 *
 */
public enum PlatformEnum {

	/** Web */
	WEB,
	/** H5 */
	H5,
	/** 小程序 */
	SMALL_PROGRAM,
	/** IOS平台 */
	IOS,
	/** Android平台 */
	ANDROID,
	
	
}
