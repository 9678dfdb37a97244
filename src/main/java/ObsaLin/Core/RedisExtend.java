/*
 * Wraps Jedis with one connection pool shared by all instances and a per-instance key prefix read
 * from the servlet context, falling back to localhost and an empty prefix. Each method borrows a
 * connection from getjedis and returns it when done. Write methods let Redis errors reach the
 * caller, while read methods turn command errors into null, false or empty results; an error while
 * borrowing still throws. factory keeps one instance in RssRedis.
 */
package ObsaLin.Core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis缓存类，前缀由上下文初始化参数rss_redis_prefix设置
 */
public class RedisExtend {
    public String prefix,host,pwd;
    /**
     * Static, so the pool uses the host, password and config of whichever instance first calls
     * getjedis, or first calls it after the pool is closed.
     */
    private static JedisPool pool = null;
    public JedisPoolConfig config = new JedisPoolConfig();
    public RedisExtend(PageContext pageContext){
        this(pageContext.getServletContext());
    }
    public RedisExtend(ServletContext context){
        host=context.getInitParameter("rss_redis_host");
        pwd=context.getInitParameter("rss_redis_pwd");
        prefix=context.getInitParameter("rss_redis_prefix");
        if(host==null) host="localhost";
        if(pwd==null) pwd="REDIS_PASSWORD";
        if(prefix==null) prefix="";
        config.setMaxTotal(200);               //控制一个pool可分配多少个jedis实例
        config.setMaxIdle(50);                 //控制一个pool最多有多少个状态为idle(空闲)的jedis实例
        config.setMinIdle(8);
        config.setMaxWaitMillis(10000);        //默认-1，表示永不超时
        config.setTestOnBorrow(true);         //在borrow一个jedis实例时，是否提前进行alidate操作；如果为true，则得到的jedis实例均是可用的
        config.setTestOnReturn(true);         //在return一个jedis实例时，是否提前进行alidate操作
        config.setTestWhileIdle(true);        //空闲时是否检测jedis实例可用
        config.setTimeBetweenEvictionRunsMillis(30000);
        config.setNumTestsPerEvictionRun(10);
        // Idle connections unused for 60 s become evictable; checks run every 30 s on 10
        // connections, with 8 as the idle minimum.
        config.setMinEvictableIdleTimeMillis(60000);
    }
    public Jedis getjedis() {
        // A closed pool is rebuilt; the class lock serialises its creation across all instances.
        synchronized (RedisExtend.class) {
            if (pool == null||pool.isClosed()) {
                // Port 6379 and a 3000 ms timeout are fixed.
                pool = new JedisPool(config, host, 6379, 3000, pwd);
            }
        }
        // Borrowing happens outside the lock; with all 200 connections in use it waits up to 10 s
        // and then throws.
        return pool.getResource();
    }
    public void close(Jedis jedis){
        if(jedis!=null){
            jedis.close();
        }
    }
    public RedisExtend value(String key,String value){
        // Writes give their connection back to the pool even when the command throws.
        try(Jedis jedis=getjedis()){
            jedis.set(prefix+key,value);
        }
        return this;
    }
    public RedisExtend value(String key,Object value){
        // A null value is stored as the text null.
        value(key,String.valueOf(value));
        return this;
    }
    public RedisExtend value(String key,Map<String,String> map){
        try(Jedis jedis=getjedis()){
            // Redis rejects HMSET without fields, so an empty map ends in an exception.
            jedis.hmset(prefix+key,map);
        }
        return this;
    }
    public RedisExtend keyvalue(String key,Map<String,String> hashMap){
        return value(key,hashMap);
    }
    public RedisExtend keyvalue(String key,DictionaryExtend extend){
        try(Jedis jedis=getjedis()){
            jedis.hmset(prefix+key,extend.dict);
        }
        return this;
    }
    public RedisExtend flush(){
        // Only the keys under this prefix are cleared.
        try(Jedis jedis=getjedis()){
            Set<String> keys=jedis.keys(prefix+"*");
            // Redis rejects DEL without keys, hence the empty check; with an empty prefix, every
            // key in the database matches.
            if(!keys.isEmpty()) jedis.del(keys.toArray(new String[0]));
        }
        return this;
    }
    public RedisExtend delete(String key){
        try(Jedis jedis=getjedis()){
            jedis.del(prefix+key);
        }
        return this;
    }
    public RedisExtend disable(String key,long timestamp){
        try(Jedis jedis=getjedis()){
            // timestamp is an absolute Unix time in seconds, as EXPIREAT takes, unlike expire,
            // which counts seconds from now.
            jedis.expireAt(prefix+key,timestamp);
        }
        return this;
    }
    public RedisExtend expire(String key,int second){
        try(Jedis jedis=getjedis()){
            jedis.expire(prefix+key,second);
        }
        return this;
    }
    public boolean has(String key) {
        Jedis jedis=getjedis();
        try{
            // false can mean a missing key or a failed command.
            return jedis.exists(prefix+key);
        }catch(Exception e){
            return false;
        }finally{
            close(jedis);
        }
    }
    public Map<String, String> getMap(String key) {
        Jedis jedis=getjedis();
        try{
            // A missing key gives an empty map.
            return jedis.hgetAll(prefix+key);
        }catch(Exception e){
            return new HashMap<>();
        }finally{
            close(jedis);
        }
    }
    public DictionaryExtend getDict(String key){
        Jedis jedis=getjedis();
        try{
            return new DictionaryExtend().keyvalue(jedis.hgetAll(prefix+key));
        }catch(Exception e){
            return new DictionaryExtend();
        }finally{
            close(jedis);
        }
    }
    public RedisExtend push(String key,String... value) {
        // push adds at the head; pop takes the newest entry from the head, shift the oldest from the
        // tail.
        try(Jedis jedis=getjedis()){
            jedis.lpush(prefix+key,value);
        }
        return this;
    }
    public String shift(String key) {
        Jedis jedis=getjedis();
        try{
            // Returns null for an empty or missing list as well as on error.
            return jedis.rpop(prefix+key);
        }catch(Exception e){
            return null;
        }finally{
            close(jedis);
        }
    }
    public String pop(String key) {
        Jedis jedis=getjedis();
        try{
            return jedis.lpop(prefix+key);
        }catch(Exception e){
            return null;
        }finally{
            close(jedis);
        }
    }
    public List<String> slice(String key,int start,int end) {
        Jedis jedis=getjedis();
        try{
            // start and end are inclusive, and negative values count from the tail; since push
            // adds at the head, slice(key, 0, 9) gives the ten newest entries.
            return jedis.lrange(prefix+key,start, end);
        }catch(Exception e){
            return new ArrayList<>();
        }finally{
            close(jedis);
        }
    }
    public List<String> getList(String key) {
        Jedis jedis=getjedis();
        try{
            return jedis.lrange(prefix+key,0,-1);
        }catch(Exception e){
            return new ArrayList<>();
        }finally{
            close(jedis);
        }
    }
    /**
     * 删除指定key中的项
     * 可一次删除多项,在循环中效率高
     * @param key
     * @param fields
     * @return 
     */
    public RedisExtend remove(String key,String... fields){
        try(Jedis jedis=getjedis()){
            jedis.hdel(prefix+key,fields);
        }
        return this;
    }
    public String get(String key){
        Jedis jedis=getjedis();
        try{
            return jedis.get(prefix+key);
        }catch(Exception e){
            return null;
        }finally{
            close(jedis);
        }
    }
    public String getKeys(){
        Jedis jedis=getjedis();
        try{
            // keys lists the keys under this prefix, and blocks the server on large data sets.
            return jedis.keys(prefix+"*").toString();
        }catch(Exception e){
            return null;
        }finally{
            close(jedis);
        }
    }
    public String getPrefix(){
        return prefix;
    }
    //创建工厂
    public static RedisExtend RssRedis;
    public static RedisExtend factory(PageContext pageContext){
        return factory(pageContext.getServletContext());
    }
    public static RedisExtend factory(ServletContext serverContext){
        // The first context passed wins; later calls return that instance whatever context they
        // pass.
        if(RssRedis==null){
            RssRedis = new RedisExtend(serverContext);
        }
        return RssRedis;
    }
}
