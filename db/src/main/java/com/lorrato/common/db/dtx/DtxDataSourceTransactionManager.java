/*
 * A DataSourceTransactionManager with nested transactions turned on, usable either as an empty
 * bean or built directly from a DataSource.
 */
package com.lorrato.common.db.dtx;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * 分布式事务扩展{@link org.springframework.transaction.PlatformTransactionManager}
 *
 */
public class DtxDataSourceTransactionManager extends DataSourceTransactionManager {

	private static final long serialVersionUID = 1L;

	// -------------------------------------------------------------------------
	// 构造函数
	// -------------------------------------------------------------------------

	public DtxDataSourceTransactionManager() {
		// 设置允许内嵌事务
		setNestedTransactionAllowed(true);
	}

	/**
	 * Calling this() first sets the nested flag. afterPropertiesSet then checks that the data
	 * source was set and throws if it is null.
	 */
	public DtxDataSourceTransactionManager(DataSource dataSource) {
		this();
		setDataSource(dataSource);
		// 初始化
		afterPropertiesSet();
	}

}
