/*
 * Decides whether one user may send a private message to another, and records why in a
 * caller-supplied map of VerifyMiddleParam flags. The main valid path gathers follow and
 * prior-message facts and then falls back through customer-service and staff exemptions. Any case
 * that matches none of them is treated as a stranger message, and only the receiver's block list
 * and blacklist can then refuse delivery. The reply and batch variants reuse the same block,
 * blacklist and follow helpers, each of which wraps one backing service call and logs a warning
 * when it is slow. The customer-service and staff uid sets are refilled by tasks that init
 * schedules, so the checks that use them answer false until the first load finishes.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.model.Blacklist;
import cn.galvevio.api.data.model.BlacklistWrapper;
import cn.galvevio.api.data.service.BlacklistService;
import cn.galvevio.api.data.service.BothFriendService;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.data.service.StrongTiesService;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserTies;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.DMBlockService;
import cn.galvevio.dm.service.DMVerifyService;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.service.DmPluginUserListService;
import cn.galvevio.dm.service.DmWhiteListService;
import cn.galvevio.dm.service.ReceiverSettingService;
import cn.galvevio.dm.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class DMVerifyServiceImpl implements DMVerifyService {
    /**
     * Base address of the authorized-app query; isAuthorized appends the uid directly to the end
     * of this string.
     */
    private String authorized_app_url = "http://api.example/oauth/list_appkey.json?uid=";

	/**
	 * Schedules both reload tasks on the shared single-thread executor with a 10-second initial
	 * delay and a period of loadThreshold seconds. The period is read here, so setLoadThreshold
	 * only takes effect if it is called before init. Until the first run, the csr and staff sets
	 * are empty.
	 */
	public void init(){
		//定时加载配置
		executor.scheduleAtFixedRate(new LoadCsrUidTask(), 10, loadThreshold, TimeUnit.SECONDS);
  	  	executor.scheduleAtFixedRate(new LoadStaffUidTask(), 10, loadThreshold, TimeUnit.SECONDS);

  	  	// Stops the shared executor when the JVM exits, so its scheduled reload tasks stop
  	  	// running.
  	  	Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run()
			{
				executor.shutdown();
			}
		});
	}

    /**
     *
     * @param sender                        发消息方
     * @param receiver                      收消息方
     * @return
     */
    @Override
    public boolean valid(SinaUser sender, SinaUser receiver) {
    	// Passes a fresh map, so the intermediate flags set during verification are discarded and
    	// only the boolean result reaches the caller.
    	Map<VerifyMiddleParam, Boolean> verifyMiddleParams = new HashMap<VerifyMiddleParam, Boolean>();
        return valid(sender, receiver, verifyMiddleParams, null);
    }

    /**
     *
     * @param sender                        发消息方
     * @param receiver                      收消息方
     * @param verifyMiddleParams            校验过程中的中间变量
     * @return
     */
    @Override
    public boolean valid(SinaUser sender, SinaUser receiver ,Map<VerifyMiddleParam,Boolean> verifyMiddleParams) {
        return valid(sender,receiver,verifyMiddleParams,null);
    }

    /**
     * *
     * 该方法用于私信验证。主要内容如下：    <br/>
     * 1、黑名单 <br/>
     * 2、收发双方关注关系 <br/>
     * 3、收发双方曾经发过私信 <br/>
     * 4、收发双方认证信息 <br/>
     * 5、企业员工之间能相互发私信<br/>
     *
     * @param sender                        发消息方
     * @param receiver                      收消息方
     * @param verifyMiddleParams            校验过程中的中间变量
     * @param dm                            用户的私信内容，主要记录两个用户之间的互动关系。可以为空
     * @return
     */
    @Override
    public boolean valid(SinaUser sender, SinaUser receiver ,Map<VerifyMiddleParam,Boolean> verifyMiddleParams,DirectMessage dm) {
        // A missing user on either side is refused before any backing service is called and before
        // any flag is written.
        if(sender == null || receiver == null){
            return false;
        }

		// A null map is swapped for a local one so the puts below cannot fail; in that case the
		// caller never sees the flags.
		if (verifyMiddleParams == null) {
			verifyMiddleParams = new HashMap<VerifyMiddleParam, Boolean>();
		}
		// Sending to oneself skips every relationship check and only consults the block list, with
		// the same uid passed as both owner and other.
		if(sender.id == receiver.id){
			// 发给自己的只需要判断阻止列表即可
			boolean isInBlocklist = isInBlockList(receiver.id, sender.id);
			if (isInBlocklist == true) {
				verifyMiddleParams.put(VerifyMiddleParam.isInBlocklist, true);
				return false;
			}
			return true;
		}
		boolean canSend = true;
		// 收发双方是否有关注关系判断
		boolean isAttention = this.isAttention(sender.id, receiver.id);
		// The follow result is stored before any decision is made, so the caller receives it even
		// when the message is later refused.
		verifyMiddleParams.put(VerifyMiddleParam.isAttention,isAttention);
		// 收发双方是否发生过私信关系判断
		boolean hasDmBefore = this.directMessageService.hasDmReshipBefore(sender.id, receiver.id);
		verifyMiddleParams.put(VerifyMiddleParam.hasDmBefore,hasDmBefore);
		// 如果收发双方有关注关系，或者发送方私信过接收方，则允许其发私信
		if (!isAttention) {
			canSend = false;
		}
		if (!canSend && hasDmBefore) {
			canSend = true;
		}

		// 接收方为认证用户且发送方是其关单人员时允许发私信
		if (!canSend) {
			// A verified receiver accepts the sender only if the sender is in the loaded
			// customer-service set and is the agent that apiService returns for this receiver.
			if (receiver.isVerified() && canSendDm(sender.id, receiver.id)) {
				canSend = true;
			}
			else {
				canSend = false;
			}
        }

		// 企业员工之间能相互发私信
		if (!canSend) {
			// Both uids must be in the loaded staff set; before the first staff load this is
			// always false.
			if (isStaffReship(sender.id, receiver.id)) {
				canSend = true;
			} else {
				canSend = false;
			}
		}

		// 如果以上条件都不满足，则将消息设置为陌生人消息
		if (!canSend) {
			// After this line canSend is always true, so the relationship checks above only decide
			// whether isReceiverPublic is set. Example: a sender with no follow, no earlier
			// message, no customer-service role and no staff status reaches here, is allowed, and
			// is marked as a stranger message.
			canSend = true;
			verifyMiddleParams.put(VerifyMiddleParam.isReceiverPublic,true);
		}

		// 发送方，阻止列表，标记是否被阻止
		if (canSend) {
			// Arguments are receiver first, then sender: the receiver's block list is searched for
			// the sender.
			boolean isInBlocklist = isInBlockList(receiver.id, sender.id);
			if (isInBlocklist == true) {
				canSend = false;
				verifyMiddleParams.put(VerifyMiddleParam.isInBlocklist, true);
				// 发送方为插件用户时额外标记
				if (dmPluginUserListService.isInPluginUserList(sender.id) == true) {
					verifyMiddleParams.put(VerifyMiddleParam.isInPluginUserList, true);
				}
			}
		}

		// 发送方，黑名单，标记是否进黑名单
		// 无关注关系用户才需要判断黑名单，有关注关系不判断黑名单
		if (!isAttention && canSend) {
			// The blacklist is only consulted when there is no follow relationship. A sender who
			// follows, or is followed, passes even if the sender is on the receiver's blacklist; a
			// blocked sender skips this check because canSend is already false.
			boolean isBlack = isInBlackList(receiver.id, sender.id);
			verifyMiddleParams.put(VerifyMiddleParam.isInBlacklist, isBlack);
			if (isBlack == true) {
				canSend = false;
			}
		}

		// 接收方是否配置私信接收设置，例如只接收好友私信，不接受其它私信。
		boolean mark = receiverSettingService.hasSetReceiverSetting(receiver.id);
		// This runs whatever canSend is, and it overrides any isReceiverPublic=true set above, so
		// a receiver with a saved setting never gets the stranger mark.
		if (mark) {
			ApiLogger.info("receiver has marked receiver's setting, uid\t" + receiver.id);
			verifyMiddleParams.put(VerifyMiddleParam.isReceiverPublic, false);
		}

        return canSend;
    }

    @Override
    public boolean valid4Reply(SinaUser sender, SinaUser receiver, Map<VerifyMiddleParam, Boolean> verifyMiddleParams) {
        if(sender == null || receiver == null){
            return false;
        }
		// 发给自己的方式都允许发送
		if (sender.id == receiver.id) {
			// Unlike valid, a reply to oneself is allowed without consulting the block list.
			return true;
		}
		// There is no relationship gate for replies: canSend starts true, and only the block list
		// or the blacklist below can turn it false. hasDmBefore is forced to true because a reply
		// implies an earlier exchange.
		boolean canSend = true;

		if (verifyMiddleParams == null) {
			verifyMiddleParams = new HashMap<VerifyMiddleParam, Boolean>();
		}
		// TODO 接收方关注发送方case待确认
		// 收发双方是否有关注关系判断
		boolean isAttention = this.isAttention(sender.id, receiver.id);
		verifyMiddleParams.put(VerifyMiddleParam.isAttention, isAttention);
		// 回复时视为收发双方曾发生过私信关系
		verifyMiddleParams.put(VerifyMiddleParam.hasDmBefore, true);

		// 发送方，阻止列表，标记是否被阻止
		if (canSend) {
			boolean isInBlocklist = isInBlockList(receiver.id, sender.id);
			if (isInBlocklist == true) {
				canSend = false;
				verifyMiddleParams.put(VerifyMiddleParam.isInBlocklist, true);
				// 发送方为插件用户时额外标记
				if (dmPluginUserListService.isInPluginUserList(sender.id) == true) {
					verifyMiddleParams.put(VerifyMiddleParam.isInPluginUserList, true);
				}
			}
		}

		// 发送方，黑名单，标记是否进黑名单
		// 无关注关系用户才需要判断黑名单，有关注关系不判断黑名单
		if (!isAttention && canSend) {
			boolean isBlack = isInBlackList(receiver.id, sender.id);
			verifyMiddleParams.put(VerifyMiddleParam.isInBlacklist, isBlack);
			if (isBlack == true) {
				canSend = false;
			}
		}
		return canSend;
    }

    @Override
    public List<Long> validBatch(SinaUser sender, Map<Long, SinaUser> receivers,
            Map<VerifyMiddleParam, Boolean> verifyMiddleParams, List<Long> filters) {
        // Collections.emptyList is immutable, so callers must not add to the list returned for
        // empty input.
        if(sender == null || receivers == null || receivers.isEmpty()){
            return Collections.emptyList();
        }

		if (verifyMiddleParams == null) {
			verifyMiddleParams = new HashMap<VerifyMiddleParam, Boolean>();
		}
		// A single batch follower lookup covers every receiver, so the loop below needs only a
		// block-list call per receiver. A null result is treated as no follows.
		Set<Long> friends = checkAttentions(sender.id, receivers.keySet());
		if (friends == null) {
			friends = new HashSet<Long>();
		}
		List<Long> ret = new ArrayList<Long>();
		// Each receiver ends in one of three places: blocked receivers go into filters, followed
		// receivers go into the result, and all others are dropped silently. The blacklist is not
		// consulted here.
		for (Long receiverUid : receivers.keySet()) {
			try {
				// 被阻止的接收方放入过滤列表
				boolean isInBlocklist = isInBlockList(receiverUid, sender.id);
				if (isInBlocklist) {
					// filters is written to, so callers must pass a mutable list whenever a
					// receiver may be blocked.
					filters.add(receiverUid);
					continue;
				}
				if (friends.contains(receiverUid)) {
					ret.add(receiverUid);
				}
			} catch (RuntimeException e) {
				// A runtime failure affects only this receiver, which lands in neither list; the
				// loop continues with the rest.
				ApiLogger.error("DMVerifyServiceImpl validBatch uid error, senderId=" + sender.id
						+ " ,receiverUid=" + receiverUid);
			}
		}
		return ret;
    }

    @Override
    public boolean hasDM(long owneruid, long otheruid){
    	// Same prior-message lookup that valid uses for the hasDmBefore flag.
    	return this.directMessageService.hasDmReshipBefore(owneruid, otheruid);
    }

	@Override
	public boolean isAttention(long owneruid, long otheruid){
		long start = System.currentTimeMillis();
		// The backing call receives otheruid first and owneruid second.
		boolean result = this.friendService.isFriend(otheruid, owneruid);
		long end = System.currentTimeMillis();
		// A lookup over 100 ms is logged with both uids but still returns its result.
		if(end - start > 100){
			ApiLogger.warn( "dmVerifyServiceImpl isAttention too slow, t=" + (end - start) 
					+",owneruid="+ owneruid
					+",otheruid="+ otheruid);
		}
		return result;

	}
	
	public Set<Long> checkAttentions(long owneruid, Set<Long> otheruids){
		long start = System.currentTimeMillis();
		// Copies the boxed set into the primitive array the batch call needs; a null element would
		// fail on unboxing.
		long[] touids = new long[otheruids.size()];
		int i=0;
		for(Long uid : otheruids){
			touids[i] = uid;
			++ i;
		}
		
		// The result may be null; validBatch replaces null with an empty set.
		Set<Long> friends = this.friendService.checkFollowerBatch(owneruid, touids);
		long end = System.currentTimeMillis();
		if(end - start > 200){
			ApiLogger.warn( "dmVerifyServiceImpl checkAttentions too slow, t=" + (end - start) 
					+",owneruid="+ owneruid
					+",otheruids size="+ otheruids.size());
		}
		return friends;
	}

	@Override
	public boolean isCloseFriend(long owneruid, long otheruid){
		long start = System.currentTimeMillis();
		// Checks only the close tie type.
		boolean result = this.strongTiesService.checkTie(owneruid, otheruid, UserFriendShipAttributes.FriendShipType.close);
		long end = System.currentTimeMillis();
		if(end - start > 100){
			ApiLogger.warn( "dmVerifyServiceImpl isCloseFriend too slow, t=" + (end - start) 
					+",owneruid="+ owneruid
					+",otheruid="+ otheruid);
		}
		return result;
	}

	@Override
	public List<Long> getCloseFriends(long owneruid, List<Long> otheruids){
		List<Long> list = new ArrayList<Long>();
		// Empty or null input returns a new mutable empty list without calling the ties service.
		if(otheruids == null || otheruids.isEmpty()){
			return list;
		}
		
		long start = System.currentTimeMillis();
		UserFriendShipAttributes.FriendShipType[] types = new UserFriendShipAttributes.FriendShipType[]{UserFriendShipAttributes.FriendShipType.close};
		// Fetches all of the owner's close ties at once and filters locally, instead of calling
		// checkTie once per candidate.
		UserTies ties = this.strongTiesService.getTies(owneruid, types);
		if(ties == null || ties.getUserIds() == null || ties.getUserIds().length == 0){
			return list;
		}

		long[] closeFriends = ties.getUserIds();
		// The set gives constant-time lookups. Order and duplicates of otheruids are kept: close
		// ties {5,7} and input [7,3,7] give [7,7].
		Set<Long> closeFriendSet = CollectionUtil.arrToSet(closeFriends);
		for(long otheruid : otheruids){
			if(closeFriendSet.contains(otheruid)){
				list.add(otheruid);
			}
		}

		// The timing window also covers the local filtering loop, not just the remote call.
		long end = System.currentTimeMillis();
		if(end - start > 100){
			ApiLogger.warn( "dmVerifyServiceImpl getCloseFriends too slow, t=" + (end - start) 
					+",owneruid="+ owneruid
					+",otheruid_size="+ otheruids.size());
		}
		return list;

	}


	@Override
	public List<Long> getCloseFriends(long owneruid){
		List<Long> list = new ArrayList<Long>();
		long start = System.currentTimeMillis();
		UserFriendShipAttributes.FriendShipType[] types = new UserFriendShipAttributes.FriendShipType[]{UserFriendShipAttributes.FriendShipType.close};
		// No ties, or an empty id array, gives an empty mutable list; otherwise the ids are
		// returned in the order the service gives them.
		UserTies ties = this.strongTiesService.getTies(owneruid, types);
		if(ties == null || ties.getUserIds() == null || ties.getUserIds().length == 0){
			return list;
		}
		long[] closeFriends = ties.getUserIds();
		for(long otheruid : closeFriends){
			list.add(otheruid);
		}
		long end = System.currentTimeMillis();
		if(end - start > 100){
			ApiLogger.warn( "dmVerifyServiceImpl getCloseFriends too slow, t=" + (end - start) 
					+",owneruid="+ owneruid
					);
		}
		return list;
	}

	@Override
	public boolean isInBlackList(long fromuid, long touid){
		long start = System.currentTimeMillis();
		// Each call fetches fromuid's whole blacklist; the slow-warning time covers only this
		// fetch, not the scan below.
		BlacklistWrapper blackListWrapper = this.blacklistService.getBlacklist(fromuid);
		long end = System.currentTimeMillis();
		if((end - start) > WARN_LINE){
			ApiLogger.warn("getBlackList too slow, t=" + (end - start));
		}
		if(blackListWrapper == null){
			return false;
		}
		
		List<Blacklist> list = blackListWrapper.getBlacklists();
		if(list == null || list.isEmpty()){
			return false;
		}
		
		// A linear scan that returns on the first entry whose target matches touid.
		for(Blacklist black : list){
			if(black.getTouid() == touid){
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Long> filtBlack(long senderuid, Set<Long> uidList){
		List<Long> ret = new ArrayList<Long>();
		long start = System.currentTimeMillis();
		// Keeps each recipient whose own blacklist does not contain the sender, with one blacklist
		// fetch per recipient. Example: for recipients {1,2} where only 2 has blacklisted the
		// sender, the result is [1].
		for(Long touid : uidList){
			if(!this.isInBlackList(touid, senderuid)){
				ret.add(touid);
			}
		}
		long end = System.currentTimeMillis();
		if((end - start) > WARN_LINE2){
			ApiLogger.warn("BatchGetBlackList too slow, t=" + (end - start));
		}
		return ret;
	}

    /**
     * 判断消息接收方是否为可信用户，目前阶段为授权或者认证凭证用户
     * @param user
     * @return boolean
     */
    private boolean isTrustUser(SinaUser user) {
        // A user counts as trusted if verified, if the verified type equals either listed code, if
        // a mobile is bound, or if real-name verified; the remote checks are skipped once an
        // earlier condition holds.
        int verifiedType = user.getVerifiedType();
        if (user.isVerified() ||
                verifiedType == 200 ||
                verifiedType == 220 ||
                this.apiService.isBindMobile(user.id) ||
                this.apiService.isRealVerifyUser(user.id)) {
            return true;
        }
        return false;
    }

    /**
     * Static, so every instance shares one scheduler thread, and both reload tasks run one after
     * another on it.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    @Override
    public boolean isCustomer(long uid) {
        // Reads whichever csr set the last successful load installed.
        return csrUids.contains(uid);
    }

    @Override
    public boolean canSendDm(long csrUid, long vUid) {
        // A zero uid on either side is refused without touching the csr set or calling apiService.
        if (csrUid != 0 && vUid != 0) {
            if (!csrUids.contains(csrUid)) return false;
            // The receiver's assigned agent is looked up remotely and must equal the sender
            // exactly.
            long uid = this.apiService.getCsrByUid(vUid);
            if (csrUid == uid) {
                return true;
            }
        }
        return false;
    }
	
    /** 
     * 判断两个用户是否同属于员工
     * @param owneruid 发送方uid
     * @param otheruid 接收方uid
     * @return boolean
     */
	@Override
	public boolean isStaffReship(long owneruid, long otheruid){
		// Zero uids are refused before the staff set is consulted.
		if(0 == owneruid || 0 == otheruid) {
			return false;
		}
		return staffUids.contains(owneruid) && staffUids.contains(otheruid);
	}

    /**
     * 加载关单人员任务
     */
    private class LoadCsrUidTask implements Runnable {
        @Override
        public void run() {
            // 加载关单人员
            Set<Long> uids = apiService.getCsrUids();
            // A null load keeps the previous set, so a failed fetch never empties the
            // customer-service list.
            if (uids == null) {
            	ApiLogger.warn("LoadCsrUidTask data is null");
            } else {
            	ApiLogger.info("LoadCsrUidTask uids change, old_size=" + csrUids.size()+",new_size="+uids.size());
            	// Replaces the whole reference rather than mutating the set in place; because the
            	// field is volatile, readers see either the old set or the new one.
            	csrUids = uids;
            }
        }
    }

    /**
     * 加载企业员工任务
     */
    private class LoadStaffUidTask implements Runnable {
        @Override
        public void run() {
            // 加载企业员工
			Set<Long> uids = apiService.getStaffUids();
			// As with the csr load, a null result leaves the current staff set in place.
			if (uids == null) {
				ApiLogger.warn("LoadStaffUidTask data is null");
			} else {
				ApiLogger.info("LoadStaffUidTask uids change, old_size=" + staffUids.size()+",new_size="+uids.size());
				// Swaps in the new set in one assignment, so isStaffReship never sees a partly
				// filled set.
				staffUids = uids;
			}
        }
    }

	@Override
	public boolean isInBlockList(long owneruid, long otheruid) {
		long start = System.currentTimeMillis();
		// Delegates to the block service with the argument order unchanged; only the 100 ms slow
		// warning is added.
		boolean result = this.dmBlockService.isInBlockList(owneruid, otheruid);
		long end = System.currentTimeMillis();
		if(end - start > 100){
			ApiLogger.warn( "dmVerifyServiceImpl isInBlockList too slow, t=" + (end - start)
					+",owneruid="+ owneruid
					+",otheruid="+ otheruid);
		}
		return result;
	}

	@Override
	public boolean isCapable(long receiverUid, long senderUid) {
		// Checks the blacklist and then the block list, both owned by the receiver; either hit
		// refuses the sender.
		if (isInBlackList(receiverUid, senderUid)) {
			return false;
		}
		if (isInBlockList(receiverUid, senderUid)) {
			return false;
		}
		return true;
	}

    @Override
    public boolean isAuthorized(String appkey, Long uid) {
        // Queries the apps authorized by this uid; a null response refuses.
        String url = authorized_app_url + uid;
        String ret = httpclient.get(url);
        Set<String> appkeys = new HashSet<String>();
        if (null == ret) {
            return false;
        }
        try {
            JSONArray array = JSONArray.fromObject(ret);
            if (null != array && array.size() > 0) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Collects every app_key in the returned array; a failure while parsing or
                    // reading any element makes the whole check return false.
                    appkeys.add(object.get("app_key").toString());
                }
            }
        } catch (Exception e) {
            ApiLogger.error("[DMVerifyServiceImpl] [isAuthorized] error! appkey " + appkey + " " + "uid " + uid + " ret " + ret, e);
            return false;
        }
        // True only when the requested appkey is among the collected keys; an empty array refuses.
        if (null != appkeys && appkeys.size() > 0 && appkeys.contains(appkey)) {
            return true;
        }
        return false;
    }
    
    /**
     * 尾数是指定的尾号或是命中白名单则识别该用户是否有bothFriend
     * @param receiverUid
     * @param verifyMiddleParams
     * @param dm 
     */
	private void identifyBothFriend(long senderUid, long receiverUid, Map<VerifyMiddleParam, Boolean> verifyMiddleParams, DirectMessage dm) {
		try {
			// The receiver qualifies if the last two digits of its uid are listed in tailNumbers
			// (uid 12345 gives "45") or if it is in the whitelist. A uid with fewer than two
			// digits throws here, and the exception is logged and the method returns.
			String uidStr = String.valueOf(receiverUid);
			String tailNumber = uidStr.substring(uidStr.length() - 2);
			if (!tailNumbers.contains(tailNumber)) {
				if (!dmWhiteListService.isIncommonAttationUidList(receiverUid)) {
					return;
				}
			}
		} catch (Exception e) {
			ApiLogger.error("VerifyService identify bothFriend error ", e);
			return;
		}

		// Both attention lists must be present; a missing list on either side ends the check
		// without setting a flag.
		UserAttentions senderUa = bothFriendService.getBothFriendList(senderUid);
		if (senderUa == null) {
			return;
		}
		UserAttentions receiverUa = bothFriendService.getBothFriendList(receiverUid);
		if (receiverUa == null) {
			return;
		}
		long[] senderAttentions = senderUa.getAttentions();
		long[] receiverAttentions = receiverUa.getAttentions();
		if (senderAttentions == null || receiverAttentions == null) {
			return;
		}
		// Compares every pair, so the cost grows with the product of the two list lengths; it
		// stops at the first shared uid.
		for (int i = 0; i < senderAttentions.length; i++) {
			for (int j = 0; j < receiverAttentions.length; j++) {
				if (senderAttentions[i] == receiverAttentions[j]) {
					StringBuilder builder = new StringBuilder(100).append("senderUid:").append(senderUid)
							.append(" and receiverUid:").append(receiverUid)
							.append(" have bothFriends:").append(senderAttentions[i]);
					if (dm != null) {
						builder.append(" and text=").append(dm.text);
					}
					ApiLogger.info(builder.toString());
					// A shared uid marks the message as not public, and the method returns without
					// looking for more matches.
					verifyMiddleParams.put(VerifyMiddleParam.isReceiverPublic,false);
					return;
				}
			}
		}
	}

    /**
     * Sets the reload period in seconds; it must be called before init to have any effect.
     */
    public void setLoadThreshold(int loadThreshold){
		this.loadThreshold = loadThreshold;
	}

    /**
     * Default reload period of one hour, in seconds.
     */
    private int loadThreshold = 3600;
    /**
     * 关单人员集合
     */
    private volatile Set<Long> csrUids = new HashSet<Long>();

	/**
	 * 企业员工集合
	 */
	private volatile Set<Long> staffUids = new HashSet<Long>();

	private ApiServiceImpl  apiService;
	private BlacklistService  blacklistService;
    private FriendService friendService;
    private DirectMessageService directMessageService;
    private StrongTiesService strongTiesService;
    private DMBlockService dmBlockService;
    private DmPluginUserListService dmPluginUserListService;
    /**
     * Slow-warning limit in milliseconds for a single blacklist fetch.
     */
    private final static long WARN_LINE = 100;
    
    /**
     * Slow-warning limit in milliseconds for a whole filtBlack batch.
     */
    private final static long WARN_LINE2 = 200;

	private BothFriendService bothFriendService;
	
	/**
	 * Two-character strings compared against the last two digits of the receiver uid.
	 */
	private HashSet<String> tailNumbers;

	private ReceiverSettingService receiverSettingService;

	public void setDirectMessageService(DirectMessageService directMessageService)
	{
		this.directMessageService = directMessageService;
	}

	public void setFriendService(FriendService friendService)
	{
		this.friendService = friendService;
	}

	public void setBlacklistService(BlacklistService blacklistService)
	{
		this.blacklistService = blacklistService;
	}

	public void setApiService(ApiServiceImpl apiService)
	{
		this.apiService = apiService;
	}
	
	public void setStrongTiesService(StrongTiesService strongTiesService)
	{
		this.strongTiesService = strongTiesService;
	}

	public void setDmBlockService(DMBlockService dmBlockService)
	{
		this.dmBlockService = dmBlockService;
	}

	public void setDmPluginUserListService(
			DmPluginUserListService dmPluginUserListService)
	{
		this.dmPluginUserListService = dmPluginUserListService;
	}

	public void setBothFriendService(BothFriendService bothFriendService) {
		this.bothFriendService = bothFriendService;
	}
	
	public void setTailNumbers(HashSet<String> tailNumbers) {
		this.tailNumbers = tailNumbers;
	}

	/**
	 * Consulted only when the receiver's uid tail is not in tailNumbers.
	 */
	protected DmWhiteListService dmWhiteListService;

	public void setDmWhiteListService(DmWhiteListService dmWhiteListService) {
		this.dmWhiteListService = dmWhiteListService;
	}

    private ApacheHttpClient httpclient;

    public void setHttpclient(ApacheHttpClient httpclient) {
    	this.httpclient = httpclient;
    }

	public void setReceiverSettingService(ReceiverSettingService receiverSettingService) {
		this.receiverSettingService = receiverSettingService;
	}

	/**
	 * Wires an ApiServiceImpl into a new instance, starts the reload tasks and prints
	 * customer-service and staff checks for fixed uids.
	 */
	public static void main(String[] args) throws InterruptedException {
		ApiServiceImpl apiServiceImpl = new ApiServiceImpl();
        ApacheHttpClient client = new ApacheHttpClient();
		apiServiceImpl.setHttpclient(client);
        apiServiceImpl.getCsrUids();
        
        DMVerifyServiceImpl dmVerifyService = new DMVerifyServiceImpl();
        dmVerifyService.setApiService(apiServiceImpl);
        dmVerifyService.init();
        try {
			// The first scheduled load runs 10 seconds after init, so the checks printed after
			// this pause read the sets before any load.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        System.out.println("31082304 is csr ? " + dmVerifyService.isCustomer(31082304l));
        System.out.println("31082304 can send dm to 1618051664l ? " +  dmVerifyService.canSendDm(31082304l, 1618051664l));
        System.out.println("otheruid can send dm to 1618051664l ? " +  dmVerifyService.canSendDm(310822304l, 1618051664l));
		// The extra wait takes the total past the 10-second initial delay, so the staff set
		// printed below reflects the first load if it succeeded.
		Thread.sleep(12000);
		System.out.println(dmVerifyService.staffUids.size());
		System.out.println(dmVerifyService.staffUids.toString());
		for (long l : dmVerifyService.staffUids) {
			System.out.println(l);
		}
		System.out.println(dmVerifyService.isStaffReship(1263058720l, 2420223547l));
	}

}
