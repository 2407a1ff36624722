/*
 * Wraps one static Jedis pool, built from ConfigUtil settings when the class loads, in static
 * helpers for strings, counters, hashes, lists and serialized objects. Each command helper goes
 * through run, which borrows a connection, selects the database when the index is not 0, applies
 * one command and hands the connection back even if the command throws. getObject expects values
 * in the form setObject writes, Java serialization bytes under the key's bytes.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis access through one pool (redis.host, redis.port). Methods without a database index use
 * database 0.
 */
public class JedisUtil {

	private static JedisPool pool;

	static {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(ConfigUtil.getInt("redis.maxTotal", 500));
		// The idle limit equals the total limit, so with the default of 500 up to 500 returned
		// connections may stay open while idle.
		config.setMaxIdle(config.getMaxTotal());
		// The last argument is the Jedis timeout in milliseconds, 10 s here.
		pool = new JedisPool(config, ConfigUtil.getString("redis.host", "127.0.0.1"), ConfigUtil.getInt("redis.port", 6379), 10000);
	}

	public static Jedis getJedis() {
		return getJedis(0);
	}

	/**
	 * select is sent only for a nonzero index; the caller owns the connection and must close it to
	 * return it to the pool.
	 */
	public static Jedis getJedis(int db) {
		Jedis jedis = pool.getResource();
		if (db != 0) {
			jedis.select(db);
		}
		return jedis;
	}

	public static void closeJedis(int db, Jedis jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}

	/**
	 * The finally block returns the connection whether the work completes or throws; the work's
	 * result or exception passes through unchanged.
	 */
	private static <T> T run(int db, Function<Jedis, T> work) {
		Jedis jedis = getJedis(db);
		try {
			return work.apply(jedis);
		} finally {
			closeJedis(db, jedis);
		}
	}

	public static String get(String key) {
		return get(0, key);
	}

	public static String get(int db, String key) {
		return run(db, j -> j.get(key));
	}

	public static String set(String key, String value) {
		return run(0, j -> j.set(key, value));
	}

	public static String set(String key, String value, long time, TimeUnit unit) {
		// Converts to whole seconds, truncating, then narrows to int: 1500 ms gives 1, 90 minutes
		// gives 5400.
		return setex(0, key, value, (int) unit.toSeconds(time));
	}

	public static String setex(String key, String value, int seconds) {
		return setex(0, key, value, seconds);
	}

	public static String setex(int db, String key, String value, int seconds) {
		return run(db, j -> j.setex(key, seconds, value));
	}

	public static Long setnx(String key, String value) {
		return run(0, j -> j.setnx(key, value));
	}

	public static Long del(String... keys) {
		return del(0, keys);
	}

	public static Long del(int db, String... keys) {
		return run(db, j -> j.del(keys));
	}

	public static Long expire(String key, int seconds) {
		return expire(0, key, seconds);
	}

	public static Long expire(int db, String key, int seconds) {
		return run(db, j -> j.expire(key, seconds));
	}

	public static Long incr(String key) {
		return incr(0, key);
	}

	public static Long incr(int db, String key) {
		return run(db, j -> j.incr(key));
	}

	public static long incrBy(String key, long value) {
		return run(0, j -> j.incrBy(key, value));
	}

	public static Long hset(int db, String key, String field, String value) {
		return run(db, j -> j.hset(key, field, value));
	}

	public static Long hdel(int db, String key, String... fields) {
		return run(db, j -> j.hdel(key, fields));
	}

	public static Long lpush(String key, String... values) {
		return lpush(0, key, values);
	}

	public static Long lpush(int db, String key, String... values) {
		return run(db, j -> j.lpush(key, values));
	}

	public static Long llen(int db, String key) {
		return run(db, j -> j.llen(key));
	}

	public static String rpop(int db, String key) {
		return run(db, j -> j.rpop(key));
	}

	/**
	 * Blocks up to timeout seconds (0 = no limit); the reply is the key followed by the value.
	 */
	public static List<String> brpop(String key, int timeout) {
		return run(0, j -> j.brpop(timeout, key));
	}

	/**
	 * Closing the stream before toByteArray flushes its buffered data; any failure, such as a
	 * non-serializable object, is rethrown as IllegalArgumentException.
	 */
	public static byte[] serialize(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A missing key gives null, while bytes that cannot be deserialized raise
	 * IllegalStateException.
	 */
	public static Object getObject(int db, String key) {
		byte[] value = run(db, j -> j.get(key.getBytes()));
		if (value == null) {
			return null;
		}
		try {
			return new ObjectInputStream(new ByteArrayInputStream(value)).readObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String setObject(int db, String key, Object object, int seconds) {
		// Serialization runs inside the borrowed connection's work, so a failure there still
		// returns the connection to the pool.
		return run(db, j -> j.setex(key.getBytes(), seconds, serialize(object)));
	}
}
