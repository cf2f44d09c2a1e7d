package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.SystemTimer;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.dm.api.servlet.CommerceGroupDmServlet;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.LogUtil;
import cn.galvevio.groupdm.Constants;
import cn.galvevio.groupdm.GroupDm;
import cn.galvevio.groupdm.SwitchController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fetches one segment of the sender's followers per run, queues a new divider for the next cursor,
 * then hands the current segment to the group DM processor. Instances are submitted to an executor
 * rather than started as threads.
 */
public class CommerceGroupDmFansDivider extends Thread {
    
    /**
     * Both pools are fixed size, since core and max are equal. Their queues are unbounded
     * LinkedBlockingQueues, so submissions queue up instead of being rejected or adding threads.
     */
    public static final ThreadPoolExecutor getFansExecutor;
    public static final BlockingQueue<Runnable> getFansTaskQueue =
        new LinkedBlockingQueue<Runnable>();
    
    public static final ThreadPoolExecutor processFansSegmentExecutor;
    
    public static final BlockingQueue<Runnable> processFansSegmentTaskQueue = 
    		new LinkedBlockingQueue<Runnable>();
    
    private static final ScheduledExecutorService statsExecutor;
    
    private static int loadCorePoolSize() {
        // The default of 32 is kept when the properties cannot be loaded or parsed.
        int ret = 32;

        InputStream is = null;

        try {
            is = CommerceGroupDmFansDivider.class.getClassLoader()
                    .getResourceAsStream("commerce_group.properties");
            Properties props = new Properties();
            props.load(is);

            String prop = props
                    .getProperty("CommerceGroupDmFansDivider.processFansSegmentExecutor.corePoolSize");
            ret = Integer.parseInt(prop);
        } catch (Exception e) {
            ApiLogger.error(e.getMessage(), e);
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                
            }
        }
        
        return ret;
    }
    
    static {
        // The fetch pool has one thread per available processor.
        int coreCount = Runtime.getRuntime().availableProcessors();
        getFansExecutor = new ThreadPoolExecutor(coreCount, 
				coreCount, 10L, TimeUnit.SECONDS, getFansTaskQueue);
        
        int corePoolSize = loadCorePoolSize();
        ApiLogger.info("CommerceGroupDmFansDivider corePoolSize = " + corePoolSize);

        processFansSegmentExecutor = new ThreadPoolExecutor(corePoolSize, 
				corePoolSize, 10L, TimeUnit.SECONDS, processFansSegmentTaskQueue);
        
        Runnable outExecutorsStatRunner = new Runnable() {

            @Override
            public void run() {
            	StringBuilder sb = new StringBuilder();
            	sb.append("getFansExecutor.getActiveCount():")
            		.append(getFansExecutor.getActiveCount())
            		.append("; getFansTaskQueue.size():")
            		.append(getFansTaskQueue.size())
            		.append("; processFansSegmentExecutor.getActiveCount():")
            		.append(processFansSegmentExecutor.getActiveCount())
            		.append("; processFansSegmentTaskQueue.size():")
            		.append(processFansSegmentTaskQueue.size());
                ApiLogger.info(sb.toString());
            }
        };
        
        // Logs pool activity and queue sizes every 30 seconds, starting 30 seconds after class
        // load.
        statsExecutor = Executors.newSingleThreadScheduledExecutor();
        statsExecutor
            .scheduleAtFixedRate(outExecutorsStatRunner, 30, 30, TimeUnit.SECONDS);
    }
    
    public AuthUser sendUser;
    
    public long filterUid;
    
    public long cursor;
    
    public DirectMessage dm;
    
    public String pushText;
    
    public long[] receiverUidAry;
    
    public CommerceGroupDmServlet requestServlet;
    
    public boolean isCheckBlock = true;
    
    public boolean isComplete = false;
    
    public long cellUid;
    
    public boolean isFromCell = false; 
    
    private static final String TMP_SENDER_ID_KEY = "senderId";
    
    private static final String TMP_CURSOR_KEY = "cursor";
    
    private static final String TMP_COUNT_KEY = "count";
    
    private static final String TMP_FILTER_UID_KEY = "filterUid";
    
    @Override
    public void run() {
        SystemTimer.currentTimeMillis();
        long senderId = sendUser.getUid();
        int count = Constants.MAX_GET_FANS_COUNT_PERTIME;
        UserAttentions ua = null;
        
        // Up to 4 attempts, with a 500 ms pause after a null result or an exception, so at most
        // about 2 seconds of waiting before giving up.
        for (int i = 0; i < 4; i++) {
            Map<Object, Object> paramMap = new HashMap<Object, Object>();
            
            try {
                paramMap.put(TMP_SENDER_ID_KEY, senderId);
                paramMap.put(TMP_CURSOR_KEY, cursor);
                paramMap.put(TMP_COUNT_KEY, count);
                paramMap.put(TMP_FILTER_UID_KEY, filterUid);
                ua = getSpecifiedFans(paramMap);

                if (null != ua) {
                    break;
                } else {
                    // 为null时休眠
                    sleep(500);
                }
            } catch (Exception e) {
                ApiLogger.error(e.getMessage() + "; paramMap:" + paramMap
	    	    		    	+ "; dm.id:" + dm.id, e);

                try {
                    sleep(500);
                } catch (InterruptedException e1) {
                    ApiLogger.error(e1.getMessage(), e1);
                }
            }
        }

        SystemTimer.currentTimeMillis();
        boolean isLastFansSegment = false;
        if (null != ua) {
            try {
                long[] fansIdAry = ua.getAttentions();
                long nextCursor = ua.getLastAddtime();

                // A next cursor of 0 marks the final segment, so no further divider is queued.
                if (nextCursor == 0) {
					isLastFansSegment = true;
				} else {
					// begin a new runner
					CommerceGroupDmFansDivider divider = 
							requestServlet.createFansDivider();	
					divider.sendUser = sendUser;
					
					// The last fan id of this page goes to the next fetch as filterUid, together
					// with the new cursor.
					if( fansIdAry != null 
							&& fansIdAry.length != 0 )
						divider.filterUid = fansIdAry[fansIdAry.length - 1];
					
					divider.cursor = nextCursor;
					
					// Each divider gets its own DirectMessage, because this one's dm is handed to
					// the GroupDm below.
					divider.dm = cloneDm(dm);
					divider.pushText = pushText;
					divider.requestServlet = requestServlet;
					// isComplete, isFromCell and cellUid are not copied, so later dividers keep
					// their default values and take the non-cell branch below.
					divider.isCheckBlock = isCheckBlock;
					
					// The next page is queued before this segment is processed, so fetching and
					// processing overlap.
					getFansExecutor.submit(divider);
                }
                
                // 将当前粉丝段交给群私信处理器
                GroupDm gd = new GroupDm();
                gd.dm = dm;
                gd.recvUids = fansIdAry;
                
                // complete becomes 1 with cellUid for a completed cell request. It becomes 2 on
                // the last segment of a non-cell request. Otherwise it is left unset.
                if(isFromCell) {
                	if(isComplete) {
                		gd.complete = 1;
                		gd.cellUid = cellUid;
                	}
                } else {
                	if (isLastFansSegment) {
                		gd.complete = 2;
                    }
                }
                
                gd.pushText = pushText;
                gd.isCheckBlock = isCheckBlock;
                
                // When the switch is off, the segment is processed on this divider's own thread.
                if(SwitchController.processThreadPool.isOpen()) {
                	processFansSegmentExecutor.execute(new Runnable() {

						@Override
						public void run() {
							requestServlet.groupDmProcessor.process(gd);
						}
					});
                } else {
                	requestServlet.groupDmProcessor.process(gd);
                }
                
                if (isLastFansSegment) {
                    String overLog = getClass().getName()  
						+ "; all fans call setFansSegment2Mcq() over; " 
						+ "senderId:" + senderId + "; dm.id:" + dm.id;
                    ApiLogger.info(overLog);
                    LogUtil.scribeApi(overLog);
                }
		            
		        int fansIdLen = fansIdAry != null ? fansIdAry.length : 0;
		        // Shadows the field and is used only for the log line; it is -1 when the page is
		        // empty.
		        long filterUid = fansIdAry != null 
		        		&& fansIdAry.length != 0 ? 
		        		fansIdAry[fansIdAry.length - 1] : -1;
		        
		        ApiLogger.info(
		        		"over cursor:" + cursor
		        		+ "; fansIdAry.length" + fansIdLen 
		        		+ "; nextCursor:" + nextCursor 
		        		+ "; current thread name:" + getName()
		        		+ "; fansIdAry[last - 1]:" + filterUid 
		        		+ "; dm.id:" + dm.id);
            } catch (Exception e) {
                ApiLogger.error(getClass().getName() 
					+ " exception; " 
					+ "senderId:" + senderId 
					+ "; cursor:" + cursor 
					+ "; count:" + count 
					+ "; filterUid:" + filterUid 
					+ "; dm.id:" + dm.id, e);
                
                // A failure on the final segment is logged a second time so the end of a send can
                // be traced.
                if (isLastFansSegment) {
                    ApiLogger.error(getClass().getName()
						+ " exception; all fans set to mcq over; " 
                    	+ "senderId:" + senderId 
                    	+ "; dm.id:" + dm.id, e);
                }
            }
        } else {
            ApiLogger.error(getClass().getName()
                + " run() -> getSpecifiedFans() return null;"
                + " senderId:" + senderId 
                + ", cursor: " + cursor
                + ", count:" + count 
                + ", filterUid:" + filterUid
            	+ "; dm.id:" + dm.id);
        }
    }
    
    /**
     * Copies fields one by one. att_ids gets a new list, but the other object fields still refer
     * to the source's objects. A null source yields an empty message.
     */
    private DirectMessage cloneDm(DirectMessage srcDm) {
        DirectMessage dm = new DirectMessage();
        
        if (null != srcDm) {
            dm.sender = srcDm.sender;
            dm.text = srcDm.text;
            dm.att_ids = srcDm.att_ids;
            dm.status_id = srcDm.status_id;
            dm.dmType = srcDm.dmType;
            dm.media_type = srcDm.media_type;
            dm.latitude = srcDm.latitude;
            dm.longitude = srcDm.longitude;
            dm.postSource = srcDm.postSource;
            dm.created_at = srcDm.created_at;
            dm.recipient = srcDm.recipient;
            dm.id = srcDm.id;
            dm.sender_id_db = srcDm.sender_id_db;
            dm.recipient_id_db = srcDm.recipient_id_db;
            dm.isSend = srcDm.isSend;
            dm.is_read = srcDm.is_read;
            dm.state = srcDm.state;
            dm.apiState = srcDm.apiState;
            
            if (null != srcDm.att_ids) {
                List<Long> list = new ArrayList<Long>();
                for (Long attid : srcDm.att_ids) {
                    list.add(attid);
                }
                dm.att_ids = list;
            } 
            
            dm.annotationOfJson = srcDm.annotationOfJson;
            dm.ip = srcDm.ip;
            dm.sender_box_type = srcDm.sender_box_type;
            dm.receiver_box_type = srcDm.receiver_box_type;
            dm.content_box_type = srcDm.content_box_type;
            dm.dmType = srcDm.dmType;
            dm.media_type = srcDm.media_type;
            dm.extensions = srcDm.extensions;
            dm.batch_count = srcDm.batch_count;
        } 
        return dm;
    }
    
    /**
	 * 对私信是否进行<黑名单>的校验
	 * @param senderId	发送方
	 * @param receiverId	接受方
	 * @return	true:可以发送	false:不可以发送
	 */
	protected boolean validReceiveGroupDm(
			long senderId, long receiverId) {
		try {
			// The argument order checks whether the receiver has blocked the sender.
			boolean isInBlocklist = requestServlet.blockService
					.isInBlockList(receiverId, senderId);
			
			if( !isInBlocklist )
				return true;
		} catch (Exception e) {
			ApiLogger.error(getClass().getName() 
					+ "; validReceiveGroupDm " 
					+ "exception receiverId:" + receiverId 
					+ "; dm.id:" + dm.id 
					+ "; senderId:" + senderId, e);
		}
		
		// A failed block lookup also returns false, so that receiver is skipped.
		return false;
	}
    
    protected UserAttentions getSpecifiedFans(Map<Object, Object> paramMap) 
    		throws Exception {
        UserAttentions ret = null;
        // Values pass through String.valueOf before parsing, so each key must be present; a
        // missing one becomes "null" and parsing throws NumberFormatException.
        long senderId = Long.parseLong(
        		String.valueOf(paramMap.get(TMP_SENDER_ID_KEY)));
        long cursor = Long.parseLong(
        		String.valueOf(paramMap.get(TMP_CURSOR_KEY)));
        int count = Integer.parseInt(
        		String.valueOf(paramMap.get(TMP_COUNT_KEY)));
        long filterUid = Long.parseLong(
        		String.valueOf(paramMap.get(TMP_FILTER_UID_KEY)));
        ret = requestServlet.commerceFriendService
        		.getAllFollowersByCursor(senderId, cursor, count, filterUid);
        return ret;
    }
    
    protected void setFansSegment2Mcq(
    		final Map<String, Map<String, List<Long>>> jdbc2FansIdsMap, 
    		final DmBoxType receiverBoxType, 
    		final String pushText, 
    		final int fansIdAryLen) {
        final ProcessFansSegmentTimeStat timeStat = 
        		new ProcessFansSegmentTimeStat(dm.id, fansIdAryLen);
        // The submitting thread holds one count until every runner is submitted.
        timeStat.activeRunnerCount.incrementAndGet();

        try {
            for (String jdbcKey : jdbc2FansIdsMap.keySet()) {
                Map<String, List<Long>> logicDb2FansIdsMap = 
                		jdbc2FansIdsMap.get(jdbcKey);
                
                if (logicDb2FansIdsMap == null) {
					continue;
				}
                

                for (String logicDbName : logicDb2FansIdsMap.keySet()) {
                    final List<Long> fansIdList = logicDb2FansIdsMap
                    		.get(logicDbName);
                    
                    // Null or empty fan lists get no runner and are not counted.
                    if (fansIdList == null || fansIdList.size() <= 0) {
						continue;
					}

	            	Runnable runner = 
	            			createProcessFansSegmentRunner(
	            					fansIdList, receiverBoxType, jdbcKey, 
	            					logicDbName, pushText, timeStat);

	            	// The counter counts submitted runners; each runner decrements it when it
	            	// finishes.
	            	timeStat.activeRunnerCount.incrementAndGet();
	            	processFansSegmentExecutor.submit(runner);
                        
                }
            }
            
            // Once every runner is submitted, the total is logged by whichever of this thread or
            // the runners brings the count to zero.
            timeStat.isSubmitAllRunnerOver = true;
            
            if(timeStat.activeRunnerCount.decrementAndGet() == 0) {
            	timeStat.outTotalTimeDiffLog();
            }
			
        } catch (Exception e) {
            ApiLogger.error(getClass().getName() 
            		+ "; setFansSegment2Mcq " 
            		+ "exception; dm.id:" + dm.id, e);
        }
    }

	protected Runnable createProcessFansSegmentRunner(
			final List<Long> fansIdList, final DmBoxType receiverBoxType,
			final String jdbcKey, final String logicDbName,
			final String pushText, final ProcessFansSegmentTimeStat timeStat) {
		
		Runnable runner = new Runnable() {
			
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				
				// Ids are written in batches of 100, e.g. 250 ids give [0,100), [100,200) and
				// [200,250).
				int batchInsertSize = 100;
				int listSize = fansIdList.size();
				
				if (listSize > batchInsertSize) {
				    int startIndex = 0;
				    int endIndex = 0;
				    
				    while (endIndex != listSize) {
				        endIndex = startIndex + batchInsertSize;
				        
				        if (endIndex > listSize) {
							endIndex = listSize; 
						}
				        
				        // Sized at about 11 characters per id including the comma.
				        StringBuilder sb = new StringBuilder(
								11 * (endIndex - startIndex));
				        
				        for (int i=startIndex; i<endIndex; ++i) {
				            long fansId = fansIdList.get(i);
				            boolean canSend;
				                
				            if(isCheckBlock) {
				                canSend = validReceiveGroupDm(
				                        sendUser.getUid(), fansId);

						        if (!canSend) {
						            ApiLogger.warn(getClass().getName() 
					                		+ "; group dm un-send " 
				                            + "cause block list; sender:" 
					                		+ sendUser.getUid() 
				                            + "; fans:" + fansId 
					                		+ "; dm.id:" + dm.id);
						            continue;
						        }
				            }
				            
				            // Ids are joined with a trailing comma, e.g. "11,12,".
				            sb.append(fansId).append(",");
				       }
				        
				       String strUids = sb.toString();
				       
				       try {
				           // An empty string means every receiver in the batch was blocked, so
				           // nothing is written.
				           if (!"".equals(strUids)) {
				        	   requestServlet
		                		.directMessageWriter
		                		.publicCommerceGroupDm(dm, 
		                				strUids, receiverBoxType, 
		                				jdbcKey, logicDbName, 
		                				pushText);
				           }
				       } catch (Exception e) {
				           // A failed batch is logged and the loop moves on to the next batch.
				           ApiLogger.error(getClass()
		                		.getName() + "; setFansSegment2Mcq() exception; " 
		                		+ "dm.id:" + dm.id 
		                		+ "; sb:" + strUids 
		                		+ "; receiverBoxType:" 
		                		+ receiverBoxType + "; jdbcKey:" + jdbcKey 
		                		+ "; logicDbName:" + logicDbName, e);
				       }
				        
				       startIndex = endIndex;
				    }
				} else {
				    // Lists of 100 or fewer are written in one call.
				    StringBuilder sb = new StringBuilder(
							11 * listSize);
				        
				    for (Long fansId : fansIdList) {
				        if (isCheckBlock) {
				            boolean canSend = validReceiveGroupDm(
				            		sendUser.getUid(), fansId);
				            
					        if (!canSend) {
					            ApiLogger.warn(getClass()
					            		.getName() + "; group dm un-send " 
			                            + "cause block list; sender:" 
				                		+ sendUser.getUid() + "; fans:" + fansId
					                	+ "; dm.id:" + dm.id);
					            continue;
					        }
				        }
				            
				        sb.append(fansId).append(",");
				    }
				        	
				    String strUids = sb.toString();
				       
				    try {
				    	if (!"".equals(strUids)) {
				    		requestServlet
		                		.directMessageWriter
		                		.publicCommerceGroupDm(dm, 
		                				strUids, receiverBoxType, 
		                				jdbcKey, logicDbName, pushText);
				    	}
				    } catch (Exception e) {
				    	ApiLogger.error(getClass().getName() 
		                		+ "; setFansSegment2Mcq() exception; " 
		                		+ "dm.id:" + dm.id 
		                		+ "; sb:" + strUids 
		                		+ "; receiverBoxType:" + receiverBoxType 
		                		+ "; jdbcKey:" + jdbcKey 
		                		+ "; logicDbName:" + logicDbName, e);
				    }
				}
				
				// Called once per runner after all batches, whatever their outcome.
				outTimeDiff4SubRunner(timeStat, listSize, startTime);
			}

		};
		return runner;
	}
	
	protected void outTimeDiff4SubRunner(ProcessFansSegmentTimeStat timeStat,
			int fansIdAryLength, long subRunnerStartTime) {

		try {
			timeStat.outTimeDiff4SubRunner(fansIdAryLength, subRunnerStartTime);
			// The total is logged only once all runners are submitted and this was the last one
			// still running.
			int runningCount = timeStat.activeRunnerCount.decrementAndGet();
			
			if(timeStat.isSubmitAllRunnerOver 
				&& runningCount == 0) {
				timeStat.outTotalTimeDiffLog();
			}
			
		} catch (Exception e) {
			ApiLogger.error(e.getMessage(), e);
		}
	}

    public static void main(String[] args) {
        // Shutdown stops new submissions; tasks already queued still run.
        getFansExecutor.shutdown();
        processFansSegmentExecutor.shutdown();
        statsExecutor.shutdown();

        Thread runner = new Thread() {

            @Override
            public void run() {
                // Polls every 5 seconds and stops once both pools have terminated.
                while (true) {
                    boolean isGetFansStop = getFansExecutor.isTerminated();
                    int getFansActiveCount = getFansExecutor.getActiveCount();	
                    int getFansTaskQueueSize = getFansTaskQueue.size();

                    boolean isProcessFansSegmentStop = 
                    		processFansSegmentExecutor.isTerminated();
                    int processFansSegmentActiveCount = 
                    		processFansSegmentExecutor.getActiveCount();
                    int processFansSegmentQueueSize = 
                    		processFansSegmentTaskQueue.size();

                    StringBuilder sb = new StringBuilder();
                    sb.append("isGetFansStop:").append(isGetFansStop)
                        .append("; getFansActiveCount:").append(getFansActiveCount)
                        .append("; getFansTaskQueue.size:").append(getFansTaskQueueSize)

                        .append("; isProcessFansSegmentStop:").append(isProcessFansSegmentStop)
                        .append("; processFansSegmentActiveCount:").append(processFansSegmentActiveCount)
                        .append("; processFansSegmentTaskQueue.size:").append(processFansSegmentQueueSize);

                    ApiLogger.info(sb.toString());

                    if (isGetFansStop && isProcessFansSegmentStop) {
                        break;
                    }

                    try {
                        sleep(5000);
                    } catch (Exception e) {
                    }
                }

            }

        };

        runner.start();
    }
}
