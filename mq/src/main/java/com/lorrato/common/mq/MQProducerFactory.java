/*
 * Caches a single producer, which can be injected by setter. Otherwise
 * getProducerService(className) creates one with the no-arg constructor on the first call, and
 * every later call returns that same instance whatever className is passed.
 */
package com.lorrato.common.mq;

public class MQProducerFactory {
	private MQProducerService producerService;
	public MQProducerService getProducerService() {
		return producerService;
	}

	public void setProducerService(MQProducerService producerService) {
		this.producerService = producerService;
	}

	/**
	 * 按类名创建生产者，首次创建后复用同一实例
	 * @param className
	 * @return
	 * @throws Exception
	 */
	public MQProducerService getProducerService(String className) throws Exception {
		try{
			if(producerService==null){
				producerService=(MQProducerService) Class.forName(className).newInstance();
			}
			return   producerService;
		}catch (Exception e){
			throw  e;
		}
	}
}
