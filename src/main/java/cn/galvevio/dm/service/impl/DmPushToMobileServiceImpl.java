/*
 * Sends direct-message events to mobile devices through message queues. For a new DM,
 * pushNewDmToMobile loads the recipient's devices and splits their ids via
 * filterAvailableDeviceIds into a wesync list and a notice-center exclusion list. It then writes
 * the DM to a wesync queue with retries, and writes it to the notice-center queue together with
 * the exclusion list. If the wesync write failed, the wesync ids are first dropped from the
 * exclusion list so the notice center also reaches those devices. Delete and read events go only
 * to the wesync queue, one attempt each. The six collaborators are set by setters, and init checks
 * that all of them are present.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.dm.constant.ProxyAppKey;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.model.MobileDevicePlatform;
import cn.galvevio.dm.model.WesyncDevice;
import cn.galvevio.dm.processor.MCQMessageParser;
import cn.galvevio.dm.processor.McqManager;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.service.DmPushToMobileService;
import cn.galvevio.dm.service.WesyncDeviceService;
import cn.galvevio.dm.util.DmTextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/***
 * DmPushToMobileServiceImpl 主要是push到手机的gd
 * 
 */
public class DmPushToMobileServiceImpl implements DmPushToMobileService {

    /**
     * Source of the recipient's devices, keyed by uid, including each device's platform and online
     * status.
     */
    protected WesyncDeviceService wesyncDeviceService;
    /**
     * Queue writer for ordinary new DMs and for every delete and read event.
     */
    protected McqBaseWriter wesyncWriter;
    /**
     * Queue writer used instead of wesyncWriter when the DM is large or carries card data.
     */
    protected McqBaseWriter wesyncForLargeDMWriter;
    /**
     * Queue writer for the notice-center message, which carries the list of device ids to exclude.
     */
    protected McqBaseWriter noticeCenterMcqWriter;
    protected DirectMessageService directMessageService;
    /**
     * Builds every queue message string written by this class.
     */
    protected MCQMessageParser messageParser;

    @Override
    public boolean pushNewDmToMobile(DirectMessage dm, String annotations) {
        boolean pushToWesyncOK = false, pushToRecipientNoticeCenterOK = false;
        if (null != dm) {
            long recipientUid = dm.recipient.id;
            long senderUid = dm.sender.id;

            // Only the recipient's uid is requested, because push targets only the receiver; the
            // sender's devices are never read here.
            Map<Long, List<WesyncDevice>> deviceMap = wesyncDeviceService.getAllWesyncDeviceByUids(recipientUid);

            // 过滤掉离线的iphone设备
            // 给接收方推送(push只能针对接收方)
            List<WesyncDevice> recipientWesyncDevices = deviceMap.get(recipientUid);
            // The WESYNC_WRITE switch chooses the filter branch. Index 0 holds the ids to push
            // through wesync, and index 1 holds the ids the notice center must skip.
            List<String>[] filteredRecipientDevIds = filterReceiverPushDeviceIds(recipientWesyncDevices, dm,
                McqManager.WESYNC_WRITE.get());
            List<String> filteredRecipientPushWesyncIds = filteredRecipientDevIds[0];
            List<String> filteredRecipientPushNoticeCenterIds = filteredRecipientDevIds[1];

            // wesync队列
            pushToWesyncOK = pushNewDmToWesync(recipientUid, senderUid, dm, annotations);
            // The wesync write runs whatever the WESYNC_WRITE switch says. On failure, the wesync
            // ids are removed from the exclusion list. Example: with wesync [A1, I1] and exclusion
            // [A1, A2, I1], the exclusion becomes [A2], so the notice center now pushes to A1 and
            // I1 as well.
            if (!pushToWesyncOK) { // wesync队列不OK时，要向所有手机设备push，包含出gd
                if (filteredRecipientPushNoticeCenterIds != null) {
                    filteredRecipientPushNoticeCenterIds.removeAll(filteredRecipientPushWesyncIds);
                }
            }
            // noticeCenter队列
            pushToRecipientNoticeCenterOK = pushNewDmToNoticeCenter(filteredRecipientPushNoticeCenterIds, dm);
        } else {
            ApiLogger.warn("Push new DM to mobile,but DM is null.");
        }

        // A skipped notice-center step counts as success, so in that case the result depends on
        // the wesync write alone.
        return pushToWesyncOK && pushToRecipientNoticeCenterOK;
    }

    /***
     * 推送新增私信到手机【微同步】
     * 
     * @param dm
     * @return
     */
    private boolean pushNewDmToWesync(long recipientUid, long senderUid, DirectMessage dm, String annotations) {

        boolean isOK = true;
        int tryTimes = 3;

        // The card-conversion call takes a list, so the single DM is wrapped in one.
        List<DirectMessage> dms = new ArrayList<DirectMessage>();
        dms.add(dm);

        /**
         * 推送到手机前将文本转换成卡片富文本
         */
        directMessageService.transferText2Card(dm.getSendId(), ProxyAppKey.WIRELESS.getType(), dms);

        // The message is built once, after the card conversion, so every retry resends the same
        // string. The writer choice below reads dm as the conversion left it.
        String newDmMsg = messageParser.toNewDMOperaMsgForWesync(dm, recipientUid, senderUid, annotations);
        // The first pass always runs because tryTimes starts at 3. After that it retries only
        // while writes fail, so there are at most three attempts with a 10 ms pause after each
        // failure. An interrupt during the pause restores the interrupt flag and stops the retries.
        while (tryTimes == 3 || (!isOK && tryTimes > 0)) {
            tryTimes--;
            try {
                // 长私信或者富文本私信发往一个专门写mcq的方法
                if ((!dm.isLargeDm) && (dm.cardInfos == null)) {
                    wesyncWriter.writeMsg(newDmMsg);
                } else {
                    wesyncForLargeDMWriter.writeMsg(newDmMsg);
                }
                ApiLogger.info("Push new DM to wesync. [" + newDmMsg + "]");
                isOK = true;
            } catch (Exception e) {
                ApiLogger.warn("Write wesync mcq error. [" + newDmMsg + "].", e);
                isOK = false;
                try {
                    Thread.sleep(10l);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return isOK;
    }

    /***
     * 推送新增私信到提醒中心
     * 
     * @param dm
     * @return
     */
    private boolean pushNewDmToNoticeCenter(List<String> mpsExcludePushDevIds, DirectMessage dm) {
        // Starts true so that a skipped push is not reported as a failure.
        boolean isPushOK = true;
        // The push happens only when an exclusion list exists, the MOBILE_WRITE switch is on, and
        // the receiver's box type is the plain DM box.
        if (null != mpsExcludePushDevIds && McqManager.MOBILE_WRITE.get()
            && dm.receiver_box_type.equals(DmBoxType.DM.value())) {
            // Large DMs have their text cut to TEXT_MAX_LENGTH only while the message is built.
            // The finally block puts the original text back on the shared DM object, even if the
            // write throws.
            String oldText = dm.text;
            if (dm.isLargeDm) {
                dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
            }
            String newDmMsg = messageParser.toNewDMOperaMsgForNoticeCenter(dm, mpsExcludePushDevIds);
            // Only one attempt is made, unlike the wesync path.
            try {
                noticeCenterMcqWriter.writeMsg(newDmMsg);
                ApiLogger.info("Push new DM to noticeCenter. [" + newDmMsg + "]");
            } catch (Exception e) {
                ApiLogger.warn("Write noticeCenter mcq error. [" + newDmMsg + "].", e);
                isPushOK = false;
            } finally {
                dm.text = oldText;
            }
        }
        return isPushOK;
    }

    /***
     * 过滤接收方设备id：第一个list是推送给wesync的设备，第二个list是提醒中心排除推送的设备
     */
    private List<String>[] filterReceiverPushDeviceIds(List<WesyncDevice> wesyncDevices, DirectMessage dm,
        boolean needPushWesync) {
        // Delegates directly; the result has the same two-list shape described for
        // filterAvailableDeviceIds.
        return filterAvailableDeviceIds(wesyncDevices, dm, needPushWesync);
    }

    /***
     * 过滤发送方需要推送给wesync的设备id
     * 
     * @param wesyncDevices
     * @return
     */
    @SuppressWarnings("unused")
    private List<String> filterSenderPushWesyncDeviceIds(List<WesyncDevice> wesyncDevices, DirectMessage dm,
        boolean needPushWesync) {
        // Keeps only the wesync list, index 0, and discards the exclusion list.
        return filterAvailableDeviceIds(wesyncDevices, dm, needPushWesync)[0];
    }

    // 返回第一个0,是put给wesync的队列
    // 返回第二个1，是put给mps的队列
    private List<String>[] filterAvailableDeviceIds(List<WesyncDevice> wesyncDevices, DirectMessage dm,
        boolean needPushWesync) {
        // Both lists are always created, so callers never get a null list, even when the device
        // list is null.
        List<String> wesyncPushDevIds = new ArrayList<String>();
        List<String> mpsExcludePushDevIds = new ArrayList<String>();
        if (wesyncDevices != null) {
            for (WesyncDevice device : wesyncDevices) {
                // With the wesync push on, Android devices are always excluded from the notice
                // center and get wesync only when online. iOS devices enter both lists only when
                // online, so offline iOS devices remain reachable by the notice center. Example:
                // online Android A1, offline Android A2, online iOS I1 and offline iOS I2 give
                // wesync [A1, I1] and exclusion [A1, A2, I1].
                if (needPushWesync) {
                    if (device.platform == MobileDevicePlatform.ANDROID) { // 如果为android,还要考虑设备的在线状态
                        mpsExcludePushDevIds.add(device.GDId);
                        if (device.onlineStatus) {
                            wesyncPushDevIds.add(device.GDId);
                        }
                    } else if (device.platform == MobileDevicePlatform.IOS) {
                        if (device.onlineStatus) {
                            mpsExcludePushDevIds.add(device.GDId);
                            wesyncPushDevIds.add(device.GDId);
                        }
                    }
                } else { // 不推送wesync时，只把离线的安卓设备加入排除列表
                    if (device.onlineStatus) {
                        continue;
                    }
                    if (device.platform == MobileDevicePlatform.ANDROID) {
                        mpsExcludePushDevIds.add(device.GDId);
                    }
                }
            }
        } else {
            // With no device list, both lists stay empty, so the notice center excludes nothing
            // and reaches all devices.
            ApiLogger.warn(new StringBuilder()
                .append("DmPushToMobileServiceImpl get wesync device fail, push all DM to noticeCenter！"));
        }
        return new List[] { wesyncPushDevIds, mpsExcludePushDevIds };
    }

    @Override
    public boolean pushDelDmToWesync(long owneruid, long otheruid, long id, String mid, McqProcessType type) {
        // A type outside the six handled cases leaves this null. Nothing is then written, and the
        // method still returns true.
        String pushDelMsg = null;
        if (type == McqProcessType.FORWARD_DEL) {
            pushDelMsg = messageParser.toDelDMOperaMsgForWesync(owneruid, otheruid, id, mid);
        } else if (type == McqProcessType.FORWARD_DEL_WITH) {
            pushDelMsg = messageParser.toDelDMWithOperaMsgForWesync(owneruid, otheruid);
        } else if (type == McqProcessType.FORWARD_DEL_ALL) {
            pushDelMsg = messageParser.toDelDMAllOperaMsgForWesync(owneruid);
        } else if (type == McqProcessType.FORWARD_DEL_PUB) {
            pushDelMsg = messageParser.toDelPubDMOperaMsgForWesync(owneruid, otheruid, id, mid);
        } else if (type == McqProcessType.FORWARD_DEL_PUB_WIHT) {
            pushDelMsg = messageParser.toDelPubDMWithOperaMsgForWesync(owneruid, otheruid);
        } else if (type == McqProcessType.FORWARD_DEL_PUB_ALL) {
            pushDelMsg = messageParser.toDelPubDMAllOperaMsgForWesync(owneruid);
        }

        // A single write through wesyncWriter, even for large DMs; a failure is logged and
        // reported as false.
        if (pushDelMsg != null) {
            try {
                wesyncWriter.writeMsg(pushDelMsg);
                ApiLogger.info("Push delete DM to wesync. [" + pushDelMsg + "]");
            } catch (Exception e) {
                ApiLogger.warn("Write wesync mcq error. [" + pushDelMsg + "].", e);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean pushReadDmToWesync(long owneruid, long otheruid) {
        // Like the two methods after it, this builds one message, writes it once through
        // wesyncWriter, and turns any exception into false.
        String pushMsg = messageParser.toReadDMOperaMsgForWesync(owneruid, otheruid);
        try {
            wesyncWriter.writeMsg(pushMsg);
            ApiLogger.info("Push read DM to wesync. [" + pushMsg + "]");
            return true;
        } catch (Exception e) {
            ApiLogger.warn("Write wesync mcq error. [" + pushMsg + "].", e);
            return false;
        }
    }

    @Override
    public boolean pushReadAllDmToWesync(long owneruid) {
        // Marks all of the owner's DMs as read, not a single conversation.
        String pushMsg = messageParser.toReadAllDMOperaMsgForWesync(owneruid);
        try {
            wesyncWriter.writeMsg(pushMsg);
            ApiLogger.info("Push read all DM to wesync. [" + pushMsg + "]");
            return true;
        } catch (Exception e) {
            ApiLogger.warn("Write wesync mcq error. [" + pushMsg + "].", e);
            return false;
        }
    }

    @Override
    public boolean pushReadPubDmToWesync(long owneruid) {
        // Covers the owner's public DMs.
        String pushMsg = messageParser.toReadPubDMOperaMsgForWesync(owneruid);
        try {
            wesyncWriter.writeMsg(pushMsg);
            ApiLogger.info("Push read PubDM to wesync. [" + pushMsg + "]");
            return true;
        } catch (Exception e) {
            ApiLogger.warn("Write wesync mcq error. [" + pushMsg + "].", e);
            return false;
        }
    }

    /**
     * Meant to run after all setters. It fails fast with a RuntimeException if any of the six
     * collaborators is missing, rather than failing later on the first push.
     */
    public void init() {
        if (null == wesyncDeviceService || null == wesyncWriter || null == wesyncForLargeDMWriter
            || null == noticeCenterMcqWriter || null == directMessageService || null == messageParser) {
            throw new RuntimeException("DmPushToMobileServiceImpl some service not be set.");
        }
    }

    public WesyncDeviceService getWesyncDeviceService() {
        return wesyncDeviceService;
    }

    public void setWesyncDeviceService(WesyncDeviceService wesyncDeviceService) {
        this.wesyncDeviceService = wesyncDeviceService;
    }

    public McqBaseWriter getWesyncWriter() {
        return wesyncWriter;
    }

    public void setWesyncWriter(McqBaseWriter wesyncWriter) {
        this.wesyncWriter = wesyncWriter;
    }

    public McqBaseWriter getWesyncForLargeDMWriter() {
        return wesyncForLargeDMWriter;
    }

    public void setWesyncForLargeDMWriter(McqBaseWriter wesyncForLargeDMWriter) {
        this.wesyncForLargeDMWriter = wesyncForLargeDMWriter;
    }

    public McqBaseWriter getNoticeCenterMcqWriter() {
        return noticeCenterMcqWriter;
    }

    public void setNoticeCenterMcqWriter(McqBaseWriter noticeCenterMcqWriter) {
        this.noticeCenterMcqWriter = noticeCenterMcqWriter;
    }

    public DirectMessageService getDirectMessageService() {
        return directMessageService;
    }

    public void setDirectMessageService(DirectMessageService directMessageService) {
        this.directMessageService = directMessageService;
    }

    public MCQMessageParser getMessageParser() {
        return messageParser;
    }

    public void setMessageParser(MCQMessageParser messageParser) {
        this.messageParser = messageParser;
    }
}
