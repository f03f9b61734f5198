/*
 * Implements CacheService on Redis through two Jedis connection pools: a primary pool built from
 * the first address passed to setIp, and an optional backup pool built from the second. Spring
 * calls afterPropertiesSet after the setters have run, and that builds the pools, so setIp must
 * supply an address before then. Every operation puts prefix in front of its key, borrows a
 * connection from the primary pool, runs one command, and returns the connection in a finally
 * block. Failures are wrapped in RedisException. Only get and hget retry on the backup pool when
 * the primary call fails; every other operation, writes included, goes to the primary pool alone.
 */
package com.lorrato.common.cache;

import com.lorrato.common.cache.exception.RedisException;
import com.lorrato.core.utils.JsonUtils;
import com.lorrato.core.utils.StringUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.util.Pool;

/**
 * 支持主从的redis连接池
 */
public class MasterSlaveRedisCacheServiceImpl implements CacheService, InitializingBean {
	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * 当前使用的连接
	 */
	private String master;

	/**
	 * 备用连接
	 */
	private String slave;
	
	/**
	 * A negative maxTotal tells the commons-pool pool to place no cap on open connections. Setting
	 * this field, maxIdle or maxWaitMillis to null makes initPool skip that setter, so the pool
	 * library's default applies.
	 */
	private Integer maxTotal = -1;
	/**
	 * By default at most 20 unused connections are kept open in each pool.
	 */
	private Integer maxIdle = 20;
	/**
	 * Because blockWhenExhausted is set, a borrower waits up to this many milliseconds for a free
	 * connection before getResource fails.
	 */
	private Integer maxWaitMillis=60000;
    /**
     * When this is null or empty, initPool builds both pools without authentication; otherwise
     * both pools use this same password.
     */
    private String password;

	/**
	 * 当前使用的池
	 */
	private JedisPool currentPool;

	/**
	 * 备用池
	 */
	private JedisPool slavePool;

	/**
	 * 自动生成所有key的前缀，默认为空值。
	 */
	private String prefix = "";

	/**
	 * Builds one pool config from the nullable size fields and shares it between both pools. It
	 * then parses master, and slave if it is non-empty, as "host:port". For example,
	 * "cachehost:6379" gives host "cachehost" and port 6379. If setIp never ran, master is null
	 * and split throws NullPointerException. An address with no colon throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
	 */
	public void initPool() {
		JedisPoolConfig config = new JedisPoolConfig();
		//最大连接数
		if(maxTotal!=null){
			config.setMaxTotal(maxTotal);
		}
		if(maxIdle!=null){
			//最大空闲连接数
			config.setMaxIdle(maxIdle);
		}
		if(maxWaitMillis!=null){
			//获取连接时最大等待毫秒数
			config.setMaxWaitMillis(maxWaitMillis);
		}
		//借用连接时不做校验
		config.setTestOnBorrow(false);
		// When every connection is in use, borrowers block for up to maxWaitMillis instead of
		// failing at once.
		config.setBlockWhenExhausted(true);
		if (StringUtils.isNotEmpty(password)) {
			// The fourth constructor argument, 60000, is the Jedis connection and socket timeout
			// in milliseconds. It is separate from the borrow wait set by maxWaitMillis.
			currentPool = new JedisPool(config, master.split(":")[0],
					Integer.valueOf(master.split(":")[1]), 60000, password);
			if (logger.isInfoEnabled()) {
				logger.info("redis initial master connection pool:" + master);
			}
			// The backup pool is built only when setIp received a second address. Otherwise
			// slavePool stays null, and getSlaveJedis then throws NullPointerException, which get
			// and hget catch and turn into RedisException.
			if (StringUtils.isNotEmpty(slave)) {
				slavePool = new JedisPool(config, slave.split(":")[0],
						Integer.valueOf(slave.split(":")[1]), 60000, password);
				if (logger.isInfoEnabled()) {
					logger.info("redis initial slave connection pool:" + slave);
				}
			}
		} else {
			// Same construction as the password branch, but uses the constructor without a
			// password, for servers that need no authentication.
			currentPool = new JedisPool(config, master.split(":")[0],
					Integer.valueOf(master.split(":")[1]), 60000);
			if (logger.isInfoEnabled()) {
				logger.info("redis initial master connection pool:" + master);
			}
			if (StringUtils.isNotEmpty(slave)) {
				slavePool = new JedisPool(config, slave.split(":")[0],
						Integer.valueOf(slave.split(":")[1]), 60000);
				if (logger.isInfoEnabled()) {
					logger.info("redis initial slave connection pool:" + slave);
				}
			}
		}
	}

	public String getMaster() {
		return master;
	}

	public String getSlave() {
		return slave;
	}

	/**
	 * Borrows from the primary pool; a JedisException propagates unchanged. The caller owns the
	 * returned connection and must close it so it goes back to the pool.
	 */
	public Jedis getJedis() {
		try {
			return currentPool.getResource();
		} catch (JedisException ex) {
			throw ex;
		}
	}
	
	/**
	 * Borrows from the backup pool, which exists only when initPool ran with a non-empty slave
	 * address.
	 */
	public Jedis getSlaveJedis() {
		try {
			return slavePool.getResource();
		} catch (JedisException ex) {
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#setIp(java.lang.String)
	 */
	@Override
	public void setIp(String ip) {
		// An empty string leaves master and slave as they were, and a null ip throws
		// NullPointerException at this call. Input "hostA:6379,hostB:6380" sets master to
		// "hostA:6379" and slave to "hostB:6380"; any further entries are ignored. Calling this
		// after initPool has run changes the fields but does not rebuild the pools.
		if (!ip.equals("")) {
			String[] ips = ip.split(",");
			master = ips[0];
			if (ips.length > 1) {
				slave = ips[1];
			}
		}
	}


	public String getPrefix() {
		return prefix;
	}


	/**
	 * The prefix is concatenated in front of every key, so a null prefix would turn key "user"
	 * into "nulluser".
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}


	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#get(java.lang.String)
	 */
	@Override
	public String get(String key) {
		// With prefix "app:" and key "user", the command, including any backup retry, uses
		// "app:user".
		key = prefix + key;
		String value = null;
		//修改连接池的连接，由空闲改为使用中
		Jedis jedis = null;
		try {
			jedis = getJedis();
			value = jedis.get(key);
			if (logger.isDebugEnabled()) {
				logger.debug("redis get key={}, result={}", key, value);
			}
			return value;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [get] error", e);
			}
			Jedis jedisSlave = null;
			try {
				jedisSlave = getSlaveJedis();
				String result = jedisSlave.get(key);
				if (logger.isDebugEnabled()) {
					logger.debug("redis slave get key={}, result={}", key,
							result);
				}
				return result;
			} catch (Exception ex) {
				logger.error("redis slave [get] error", ex);
				// This branch is also reached when no backup is configured, because slavePool is
				// null and borrowing from it throws.
				throw new RedisException(RedisException.EXECUTE_ERRORCOE, ex.getMessage(), ex);
			} finally {
				// The backup connection is returned here, and the primary one in the outer
				// finally, so both are released on every path, including a successful retry.
				if (jedisSlave != null) {
					jedisSlave.close();
				}
			}
		} finally {
		  //修改连接池的连接，由使用中改为空闲，不是释放
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#set(java.lang.String, java.lang.String)
	 */
	@Override
	public String set(String key, String value) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Jedis returns the Redis status reply, "OK" on success. Writes have no backup retry,
			// so a primary failure surfaces as RedisException.
			String result = jedis.set(key, value);
			if (logger.isDebugEnabled()) {
				logger.debug("redis set key={}, value={}", key, value);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [set] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#del(java.lang.String)
	 */
	@Override
	public Long del(String key) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns the number of keys removed: 1 when the key existed, 0 when it did not.
			Long result = jedis.del(key);
			if (logger.isDebugEnabled()) {
				logger.debug("redis del key={}", key);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [del] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#hmset(java.lang.String, java.util.Map)
	 */
	@Override
	public String hmset(String key, Map<String, String> hash) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Writes every entry of the map into the hash with one command; fields not in the map
			// keep their values.
			String result = jedis.hmset(key, hash);
			if (logger.isDebugEnabled()) {
				logger.debug("redis hmset key={}, value={}", key,
						JsonUtils.toJsonString(hash));
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [hmset] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#hset(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Long hset(String key, String field, String value) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns 1 when the field is new and 0 when an existing field was overwritten.
			Long result = jedis.hset(key, field, value);
			if (logger.isDebugEnabled()) {
				logger.debug("redis hset key={}, field={}, value={}", key,
						field, value);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [hset] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#hget(java.lang.String, java.lang.String)
	 */
	@Override
	public String hget(String key, String field) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Read with the same backup retry as get: a primary failure is logged, and the same
			// prefixed key and field are read from the backup pool.
			String result = jedis.hget(key, field);
			if (logger.isDebugEnabled()) {
				logger.debug("redis hget key={}, field={}, result={}", key,
						field, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [hget] error ", e);
			}
			Jedis jedisSlave = null;
			try {
				jedisSlave = getSlaveJedis();
				String result = jedisSlave.hget(key, field);
				if (logger.isDebugEnabled()) {
					logger.debug(
							"redis slave hget key={}, field={}, result={}",
							key, field, result);
				}
				return result;
			} catch (Exception ex) {
				if (logger.isErrorEnabled()) {
					logger.error("redis slave [hget] error ", ex);
				}
				// Only the backup's exception is wrapped; the primary's was logged above.
				throw new RedisException(RedisException.EXECUTE_ERRORCOE, ex.getMessage(), ex);
			} finally {
				if (jedisSlave != null) {
					jedisSlave.close();
				}
			}
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#hdel(java.lang.String, java.lang.String[])
	 */
	@Override
	public Long hdel(String key, String... fields) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns how many of the given fields were actually removed; fields absent from the
			// hash are not counted.
			Long result = jedis.hdel(key, fields);
			if (logger.isDebugEnabled()) {
				logger.debug("redis hdel key={}, fields={}", key, fields);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [hdel] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#lpush(java.lang.String, java.lang.String[])
	 */
	@Override
	public Long lpush(String listName, String... value) {
		listName = prefix + listName;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// The values are pushed to the head one after another, so lpush("q", "a", "b") leaves
			// "b" ahead of "a". Returns the list length after the push.
			Long result = jedis.lpush(listName, value);
			if (logger.isDebugEnabled()) {
				logger.debug("redis lpush key={}, value={}", listName, value);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [lpush] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#lpop(java.lang.String)
	 */
	@Override
	public String lpop(String listName) {
		listName = prefix + listName;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns null when the list is empty or the key does not exist.
			String result = jedis.lpop(listName);
			if (logger.isDebugEnabled()) {
				logger.debug("redis lpop key={}, result={}", listName, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [lpop] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#rpush(java.lang.String, java.lang.String[])
	 */
	@Override
	public Long rpush(String listName, String... value) {
		listName = prefix + listName;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Appends the values to the tail in argument order and returns the new length. Paired
			// with lpop this gives first-in-first-out order.
			Long result = jedis.rpush(listName, value);
			if (logger.isDebugEnabled()) {
				logger.debug("redis rpush key={}, value={}", listName, value);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [rpush] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#rpop(java.lang.String)
	 */
	@Override
	public String rpop(String listName) {
		listName = prefix + listName;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Takes from the tail and returns null on an empty or missing list.
			String result = jedis.rpop(listName);
			if (logger.isDebugEnabled()) {
				logger.debug("redis rpop key={}, result={}", listName, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [rpop] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#incr(java.lang.String)
	 */
	@Override
	public Long incr(String key) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// A missing key counts as 0, so the first call returns 1. A value that is not an
			// integer makes Redis reply with an error, which arrives here wrapped in
			// RedisException.
			Long result = jedis.incr(key);
			if (logger.isDebugEnabled()) {
				logger.debug("redis incr key={}, result={}", key, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [incr] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#incrBy(java.lang.String, java.lang.Long)
	 */
	@Override
	public Long incrBy(String key, Long value) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// A negative value decrements; for example, incrBy(k, -3) on 10 returns 7.
			Long result = jedis.incrBy(key, value);
			if (logger.isDebugEnabled()) {
				logger.debug("redis incrBy key={}, by={}, result={}", key,
						value, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [incrBy] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#hincrBy(java.lang.String, java.lang.String, java.lang.Long)
	 */
	@Override
	public Long hincrBy(String key, String field, Long value) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Same arithmetic as incrBy, applied to one field of a hash; a missing field starts at
			// 0.
			Long result = jedis.hincrBy(key, field, value);
			if (logger.isDebugEnabled()) {
				logger.debug(
						"redis hincrBy key={}, field={}, by={}, result={}", key,
						field, value, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [hincrBy] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#expire(java.lang.String, int)
	 */
	@Override
	public Long expire(String key, int timeout) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// timeout is in seconds. Returns 1 when the expiry was set and 0 when the key does not
			// exist.
			Long result = jedis.expire(key, timeout);
			if (logger.isDebugEnabled()) {
				logger.debug("redis expire key={}, timeout={}", key, timeout);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [expire] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#getConnectionPool()
	 */
	@Override
	public Pool<Jedis> getConnectionPool() {
		// Exposes only the primary pool. Callers that borrow from it must close their connections,
		// and commands they run there do not get prefix added.
		return currentPool;
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#keys(java.lang.String)
	 */
	@Override
	public Set<String> keys(String keywords) {
		// keywords is a Redis glob pattern and is prefixed like any key, so with prefix "app:" the
		// pattern "user*" matches "app:user1". The returned names are full Redis keys that still
		// include the prefix, so passing one back to get would prefix it twice.
		keywords = prefix + keywords;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.keys(keywords);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [keys] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#hset(java.lang.String, java.lang.String, byte[])
	 */
	@Override
	public Long hset(String key,String field,byte[] value){
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Key and field are turned into bytes with String.getBytes(), which uses the platform
			// default charset, and the value bytes are stored as given. hgetBytes encodes the same
			// way, so the two match on the same platform.
			Long result = jedis.hset(key.getBytes(), field.getBytes(), value);
			if (logger.isDebugEnabled()) {
				logger.debug("redis hset key={}, field={}, value={}", key,
						field, value);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [hset] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#hgetBytes(java.lang.String, java.lang.String)
	 */
	@Override
	public byte[] hgetBytes(String key,String field){
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Unlike hget, there is no backup retry. The result is null when the key or field is
			// missing.
			byte[] result = jedis.hget(key.getBytes(), field.getBytes());
			if (logger.isDebugEnabled()) {
				logger.debug("redis hgetBytes key={}, field={}, result={}", key,
						field, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [hgetBytes] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}


	public Integer getMaxTotal() {
		return maxTotal;
	}

	public void setMaxTotal(Integer maxTotal) {
		this.maxTotal = maxTotal;
	}

	public Integer getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(Integer maxIdle) {
		this.maxIdle = maxIdle;
	}

	public Integer getMaxWaitMillis() {
		return maxWaitMillis;
	}

	public void setMaxWaitMillis(Integer maxWaitMillis) {
		this.maxWaitMillis = maxWaitMillis;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		
		// Spring calls afterPropertiesSet once all setters have run, so the address, password and
		// pool sizes are read here exactly once. Changing them later does not affect the pools
		// already built.
		initPool();
		
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#setnx(java.lang.String, java.lang.String)
	 */
	@Override
	public Long setnx(String key, String value) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns 1 when the key was created and 0 when it already existed; in that case the
			// stored value is left unchanged.
			Long result = jedis.setnx(key, value);
			if (logger.isDebugEnabled()) {
				logger.debug("redis setnx key={}, value={}", key, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [setnx] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#hsetnx(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Long hsetnx(String key, String field, String value) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Same only-if-absent rule as setnx, applied to one field of a hash: 1 when the field
			// was written, 0 when it already existed.
			Long result = jedis.hsetnx(key, field, value);
			if (logger.isDebugEnabled()) {
				logger.debug("redis hsetnx key={}, field={}, value={}", key,
						field, value);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [hsetnx] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#setex(java.lang.String, java.lang.Integer, java.lang.String)
	 */
	@Override
	public String setex(String key, Integer seconds, String value) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Stores the value and its expiry in seconds with a single command, so the key never
			// exists without an expiry. This differs from sadd, which sends two commands.
			String result = jedis.setex(key, seconds, value);
			if (logger.isDebugEnabled()) {
				logger.debug("redis setex key={}, seconds={}, value={}", key,
						seconds, value);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [setex] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#hgetAll(java.lang.String)
	 */
	@Override
	public Map<String, String> hgetAll(String key) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns an empty map, not null, when the key does not exist.
			Map<String, String> result = jedis.hgetAll(key);
			if (logger.isDebugEnabled()) {
				logger.debug("redis hgetAll key={}, result={}", key,
						JsonUtils.toJsonString(result));
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [hgetAll] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#decr(java.lang.String)
	 */
	@Override
	public Long decr(String key) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// A missing key counts as 0, so the first call returns -1.
			Long result = jedis.decr(key);
			if (logger.isDebugEnabled()) {
				logger.debug("redis decr key={}, result={}", key, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [decr] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#decrBy(java.lang.String, java.lang.Long)
	 */
	@Override
	public Long decrBy(String key, Long value) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Subtracts value; decrBy(k, 5) on 3 returns -2.
			Long result = jedis.decrBy(key, value);
			if (logger.isDebugEnabled()) {
				logger.debug("redis decrBy key={}, value={}, result={}", key,value, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [decrBy] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#exists(java.lang.String)
	 */
	@Override
	public boolean exists(String key) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// The Boolean reply from Jedis is unboxed into the primitive return value.
			boolean result = jedis.exists(key);
			if (logger.isDebugEnabled()) {
				logger.debug("redis exists key={}, result={}", key, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [exists] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#llen(java.lang.String)
	 */
	@Override
	public Long llen(String key) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns 0 when the key does not exist.
			Long result = jedis.llen(key);
			if (logger.isDebugEnabled()) {
				logger.debug("redis llen key={}, result={}", key, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [llen] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/*@see com.lorrato.common.cache.CacheService#ttl(java.lang.String)
	 */
	@Override
	public Long ttl(String key) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// By Redis convention, the result is the remaining seconds, -1 for a key with no
			// expiry, and -2 for a missing key.
			Long result = jedis.ttl(key);
			if (logger.isDebugEnabled()) {
				logger.debug("redis ttl key={}, result={}", key, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [ttl] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/*@see com.lorrato.common.cache.CacheService#sadd(java.lang.String,String,int)
     * * 通过key向指定的Set中添加元素，并设置过期时间
     *
     * @param key
     * @param member
     * @param seconds
     */
	@Override
	public Long sadd(String key, String member, int seconds){
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// SADD and EXPIRE are sent as two separate commands. The expiry is reset to seconds on
			// every call, even when the member was already present and the result is 0. If the
			// connection fails between the two commands, the set keeps its old expiry or none.
			Long result =jedis.sadd(key, member);
			jedis.expire(key, seconds);
			if (logger.isDebugEnabled()) {
				logger.debug("redis sadd key={}, hash={}", key, JsonUtils.toJsonString(member));
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [sadd] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/*
     * * 根据key从Set中取出所有元素
     *
     * @param key
     * @return
     */
	@Override
	public Set<String> smembers(String key){
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns an empty set when the key does not exist.
			Set<String> smembers = jedis.smembers(key);
			if (logger.isDebugEnabled()) {
				logger.debug("redis smembers key={}", key);
			}
			return smembers;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [smembers] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#zadd(java.lang.String, java.util.Map)
	 */
	@Override
	public Long zadd(String key, Map<String, Double> hash) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Adds new members and updates the scores of existing ones. The result counts only
			// newly added members, not updated ones.
			Long result = jedis.zadd(key, hash);
			if (logger.isDebugEnabled()) {
				logger.debug("redis zadd key={}, hash={}", key, JsonUtils.toJsonString(hash));
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [zadd] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#zcard(java.lang.String)
	 */
	@Override
	public Long zcard(String key){
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns the member count, 0 for a missing key.
			Long result = jedis.zcard(key);
			if (logger.isDebugEnabled()) {
				logger.debug("redis zcard key={}, result={}", key, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [zcard] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#zrevrank(java.lang.String, java.lang.String)
	 */
	@Override
	public Long zrevrank(String key, String member) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns the 0-based rank by descending score, so the highest score is rank 0.
			// Returns null when the member is absent.
			Long result = jedis.zrevrank(key, member);
			if (logger.isDebugEnabled()) {
				logger.debug("redis zrevrank key={}, member={}, result={}", key, member, result);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [zrevrank] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#zrevrange(java.lang.String, java.lang.Long, java.lang.Long)
	 */
	@Override
	public Set<String> zrevrange(String key, Long start, Long end){
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// start and end are inclusive ranks in descending score order, and negative values
			// count from the end. (0, 9) gives the ten highest members; (0, -1) gives all of them.
			Set<String> result = jedis.zrevrange(key, start, end);
			if (logger.isDebugEnabled()) {
				logger.debug("redis zrevrange key={}, start={}, end={}", key, start, end);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [zrevrange] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#zincrby(java.lang.String, java.lang.Double, java.lang.String)
	 */
	@Override
	public Double zincrby(String key, Double score, String member) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Adds score to the member's current score, creating the member at that score if it is
			// absent, and returns the new score.
			Double result = jedis.zincrby(key, score, member);
			if (logger.isDebugEnabled()) {
				logger.debug("redis zincrby key={}, score={}, member={}", key, score, member);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [zincreby] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#zscore(java.lang.String, java.lang.String)
	 */
	@Override
	public Double zscore(String key, String member) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns null when the member or the key is absent.
			Double result = jedis.zscore(key, member);
			if (logger.isDebugEnabled()) {
				logger.debug("redis zscore key={}, member={}", key, member);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [zscore] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#zrem(java.lang.String, java.lang.String[])
	 */
	@Override
	public Long zrem(String key, String[] members) {
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns how many of the given members were removed; members not in the set are not
			// counted.
			Long result = jedis.zrem(key, members);
			if (logger.isDebugEnabled()) {
				logger.debug("redis zrem key={}, member={}", key, members);
			}
			return result;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [zrem] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrato.common.cache.CacheService#incrExpire(java.lang.String, java.lang.Integer)
	 */
	@Override
	public Long incrExpire(String key, Integer expireSeconds){
		key = prefix + key;
		Jedis jedis = null;
		try {
			jedis = getJedis();
			
			// Builds a counter that expires a fixed time after its first increment. The script
			// first reads the TTL. If it is -1, the key exists with no expiry, so the script
			// deletes it and the count restarts. It then increments, and only when the result is 1
			// sets the expiry from ARGV[1]. Example with expireSeconds 60: the key is absent (TTL
			// -2), so incr gives 1 and the expiry is set to 60. Later calls return 2, 3 and so on
			// without extending that window. After the key expires, the count starts again at 1.
			StringBuilder sb = new StringBuilder();
			sb.append("local t = redis.call('ttl',KEYS[1]); ");
			sb.append("if t == -1 then ");
			sb.append(" redis.call('del',KEYS[1]); ");
			sb.append("end; ");
			sb.append("local current = redis.call('incr',KEYS[1]); ");
			sb.append("if current == 1 then ");
			sb.append(" redis.call('expire',KEYS[1],ARGV[1]); ");
			sb.append("end; ");
			sb.append("return current;");
			String script = sb.toString();
			
			// EVAL runs the whole script on the server without other commands in between, so
			// concurrent callers cannot slip between the incr and the expire. The prefixed key
			// goes in as KEYS[1] and expireSeconds as the string ARGV[1].
			Object result = jedis.eval(script, Collections.singletonList(key), Collections.singletonList(String.valueOf(expireSeconds)));
			// Redis returns an integer script reply to Jedis as a Long, which is converted back
			// through its string form.
			return Long.valueOf(result.toString());
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("redis master [incrExpire] error ", e);
			}
			throw new RedisException(RedisException.EXECUTE_ERRORCOE, e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	

}
