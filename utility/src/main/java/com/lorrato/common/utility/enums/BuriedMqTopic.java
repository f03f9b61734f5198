package com.lorrato.common.utility.enums;

/**
 * 
 * @desc 公共消息队列主题、消息标签等常量定义
 */
public class BuriedMqTopic {

	
	//----------------------------------------------------------------------------
	// 公共管理消息
  	//----------------------------------------------------------------------------
    /**
     *  topic 埋点log
     */
  	public static final String TOPIC_LOG = "log";
  	/** tag 埋点 */
	public static final String TAG_BURIED_POINT = "buriedPoint";

  	
  	
  	
  	
  	
}
