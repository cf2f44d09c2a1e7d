package cn.galvevio.dm.service.impl;

import cn.galvevio.api.commons.redis.jedis.JedisMSServer;
import cn.galvevio.api.commons.redis.jedis.JedisPort;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.CommonCommentService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Checks whether senderUid appears in the receiver's Redis lists for today or yesterday. The lists
 * are sharded across servers by a hash of the key.
 */
public class CommonCommentServiceImpl implements CommonCommentService {
  /** hashType */
  private String hashAlgStr;
  /** hashAlg type */
  private HASHALGS hashAlg = HASHALGS.NONE;
  /** consistent number */
  private int consistNum = 1024;

  private List<JedisMSServer> servers;

  /**
   * With LRANGE, 0 to -1 returns the whole list.
   */
  private static final int start = 0;
  private static final int end = -1;

  SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

  private int threshold;

  /**
   * exits the process when no redis servers are configured
   */
  public void init() {
    // Missing servers stop the whole JVM during init.
    if (null == servers || 0 == servers.size()) {
      ApiLogger.error("DMHashCounterRedisStorageImpl.servers null");
      System.exit(-1);
    }
  }

  @Override
  public void hasCommonComments(String senderUid, String receiverUid,
      Map<VerifyMiddleParam, Boolean> verifyMiddleParams, DirectMessage dm) {
    // first judge if receiver uid has commented sender uid in 48 hours
    boolean hasCommonComment = identifyHasCommonComment(senderUid, receiverUid);
    if (hasCommonComment) {
      StringBuilder builder = new StringBuilder();
      builder.append("receiver has commented sender in 48 hours! senderId\t").append(senderUid)
          .append("\treceiverUid\t").append(receiverUid);
      if (null != dm) {
        builder.append("\ttext\t").append(dm.text);
      }
      ApiLogger.info(builder.toString());
      // Only a match writes to the map, setting isReceiverPublic to false; otherwise the map is
      // left unchanged.
      verifyMiddleParams.put(VerifyMiddleParam.isReceiverPublic, false);
    }
  }

  /**
   * judging if receiver uid has commented sender uid in 48 hours
   * 
   * @param senderUid
   * @param receiverUid
   * @return
   */
  public boolean identifyHasCommonComment(String senderUid, String receiverUid) {
    String today = null;

    String yesterday = null;

    String keyToday = null;

    String keyYesterday = null;

    Calendar calendar = Calendar.getInstance();
    Date date = new Date();
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

    calendar.setTime(date);
    today = format.format(calendar.getTime());

    // The window is today's and yesterday's calendar days, not a rolling 48 hours. Calendar is
    // lenient by default, so day 0 on the first of a month rolls back to the previous month's last
    // day.
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    // get yesterday
    calendar.set(Calendar.DAY_OF_MONTH, day - 1);
    yesterday = format.format(calendar.getTime());

    // get key
    keyToday = getKey(receiverUid, today);
    keyYesterday = getKey(receiverUid, yesterday);

    // get statusId set
    Set<String> receiverSet = getStatusId(keyToday, keyYesterday);

    if (null == receiverSet || receiverSet.size() == 0) {
      return false;
    }

    // senderUid must match a list entry exactly as a string.
    if (receiverSet.contains(senderUid)) {
      return true;
    }
    return false;
  }

  /**
   * get key
   * 
   * @param uid
   * @param date
   * @return
   */
  private String getKey(String uid, String date) {
    // There is no separator: the uid is followed directly by the eight date digits.
    return uid + "" + date;
  }

  /**
   * get status IDs which uid has commented in a day
   * 
   * @param key
   * @return
   */
  public List<String> getMids(String key) {
    // The shard comes from the whole key parsed as a long, so one uid's keys for different days
    // can land on different servers. A key that does not parse, or exceeds the long range, throws
    // NumberFormatException outside the try below.
    JedisPort server = getJedisPort(key);
    // Having no server for the hash is treated like having no data.
    if (null == server)
      return null;
    try {
      return server.lrange(key, start, end);
    } catch (Exception e) {
      ApiLogger.error("RedisCommentsHashCacheImpl getMids error! key= " + key, e);
      return null;
    }
  }

  /**
   * get status ID set
   * 
   * @param keyToday
   * @param keyYesterday
   * @return
   */
  public Set<String> getStatusId(String keyToday, String keyYesterday) {
    Set<String> mids = new HashSet<String>();
    List<String> todayMids = getMids(keyToday);
    List<String> yesterdayMids = getMids(keyYesterday);
    // if neither today nor yesterday has data
    if (null == todayMids && null == yesterdayMids) {
      return null;
    }

    // if today hasn't data
    if (null == todayMids || todayMids.size() == 0) {
      // if yesterday has data
      if (null != yesterdayMids && yesterdayMids.size() != 0) {
        mids.addAll(yesterdayMids);
        return mids;
      }
      return null;
    }

    // merge yesterday's data if any
    if (null != yesterdayMids && yesterdayMids.size() != 0) {
      todayMids.addAll(yesterdayMids);
    }

    mids.addAll(todayMids);
    return mids;
  }

  /**
   * check if all jedis server is alive
   */
  public boolean isAlive() {
    // Returns true for an empty list and throws if servers was never set.
    for (JedisMSServer jedis : servers) {
      if (false == jedis.isAlive()) {
        return false;
      }
    }
    return true;
  }

  public enum HASHALGS {
    NONE,
    CRC32,
    MD5,
    SHA1
  }

  /**
   * One CRC32 per thread because it keeps running state; getHashNum resets it before each use.
   */
  private final ThreadLocal<CRC32> crc32Local = new ThreadLocal<CRC32>() {

    @Override
    protected synchronized CRC32 initialValue() {
      return new CRC32();
    }
  };

  /**
   * get hash Algorithm
   * 
   * @return hash Algorithm
   */
  public String getHashAlg() {
    return hashAlgStr;
  }

  /**
   * set consist number
   * 
   * @param num
   *          consist number
   */
  public void setConsistNum(int num) {
    // Must not be zero, because getHashNum divides by it.
    consistNum = num;
  }

  /**
   * get consist number
   * 
   * @return consist number
   */
  public int getConsistNum() {
    return consistNum;
  }

  /**
   * set jedis servers
   * 
   * @param servers
   *          jedis servers
   */
  public void setJedisPort(List<JedisMSServer> servers) {
    this.servers = servers;
  }

  /**
   * get jedis servers
   * 
   * @return jedis servers
   */
  public List<JedisMSServer> getJedisPort() {
    return servers;
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  /**
   * get jedis port
   * 
   * @param fid
   *          uid
   * @return jedis
   */
  private JedisPort getJedisPort(String fid) {
    int num = getHashNum(Long.parseLong(fid));
    for (JedisMSServer server : servers) {
      if (server.contains(num)) {
        return server;
      }
    }
    return null;
  }

  /**
   * set hash alg
   * 
   * @param hashAlg
   *          hash alg
   */
  public void setHashAlg(String hashAlg) {
    // Null or empty input keeps the current setting. Unknown names fall back to NONE, while
    // hashAlgStr keeps the given text. MD5 and SHA1 are accepted here, but getHashNum throws for
    // them.
    if (hashAlg != null && hashAlg.length() > 0) {
      hashAlgStr = hashAlg;
      if (hashAlg.equalsIgnoreCase("crc32")) {
        this.hashAlg = HASHALGS.CRC32;
      } else if (hashAlg.equalsIgnoreCase("md5")) {
        this.hashAlg = HASHALGS.MD5;
      } else if (hashAlg.equalsIgnoreCase("sha1")) {
        this.hashAlg = HASHALGS.SHA1;
      } else {
        this.hashAlg = HASHALGS.NONE;
      }
    }
  }

  /**
   * get hash number
   * 
   * @param v
   * @return hash num
   */
  private int getHashNum(long v) {
    long mod = 0;
    switch (hashAlg) {
      case NONE:
        // Java's remainder keeps the sign of v, so a negative v gives a negative slot; e.g. 1030 %
        // 1024 = 6.
        mod = v % consistNum;
        break;
      case CRC32:
        CRC32 crc32 = crc32Local.get();
        crc32.reset();
        crc32.update(Long.toString(v).getBytes());
        // getValue is unsigned 32-bit, so for a positive consistNum the slot is always in
        // 0..consistNum-1.
        mod = crc32.getValue() % consistNum;
        break;
      case MD5:
        throw new IllegalArgumentException("hash alg not supported: " + hashAlg);
      case SHA1:
        throw new IllegalArgumentException("hash alg not supported: " + hashAlg);
      default:
        throw new IllegalArgumentException("hash alg error: " + hashAlg);
    }
    // The cast is lossless because |mod| < consistNum, which is an int.
    return (int) mod;
  }
}
