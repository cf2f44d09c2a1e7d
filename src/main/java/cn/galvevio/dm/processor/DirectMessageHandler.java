/*
 * Applies each direct-message write and delete to several stores in a fixed order and returns the
 * primary service's result. The primary `DirectMessageService` runs first, then the commerce group
 * store, and for saves the pub box. The handlers in `handlerList` run last, and only while
 * `McqManager.HANDLER_ENABLE` is on. Most secondary steps catch and log their own exceptions, so
 * the caller still gets the primary result. After commerce messages are deleted, the DM friend
 * relation with each affected contact is re-added, stamped from the latest commerce message id.
 * Every service is injected through a setter and must be set before any call.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.processor.handler.Handler;
import cn.galvevio.dm.service.CommerceGroupDmService;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.util.DmTextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Is itself a Handler and also forwards each Handler call to the handlers in its list, so it can
 * stand in wherever a single handler is expected.
 */
public class DirectMessageHandler implements Handler {

	/**
	 * Primary store, whose return value every save and delete method passes back to its caller.
	 */
	private DirectMessageService directMessageService;

	/**
	 * Store for the pub box, used by saves that need it, by `updateInvite` as a fallback and by
	 * the `deletePub*` methods.
	 */
	private DirectMessageService directMessageNewService;
	
    /**
     * Store for keyword-matched messages, written only through `saveRelationForV`.
     */
    private DirectMessageService autoReplyDmService;

    private CommerceGroupDmService groupDmService;
    
    /**
     * Optional, since `deleteDirectMessageFriends` checks it for null before pushing.
     */
    protected McqBaseWriter webimMcqWriter;
    
    protected MCQMessageParser messageParser;

    public void setGroupDmService(CommerceGroupDmService groupDmService) {
        this.groupDmService = groupDmService;
    }

    public void setWebimMcqWriter(McqBaseWriter webimMcqWriter) {
        this.webimMcqWriter = webimMcqWriter;
    }

    public void setMessageParser(MCQMessageParser messageParser) {
        this.messageParser = messageParser;
    }

    /**
     * Starts empty. `getHandlerList` returns this same list, so handlers added to it are seen by
     * later calls.
     */
    private List<Handler> handlerList = new ArrayList<Handler>();

	public DirectMessage saveDirectMessage(DirectMessage dm) {
		DirectMessage retr = directMessageService.saveDirectMessage(dm);

		if (needStorePub(dm)) { // 同时存储到pub信箱
		    try {
	            // Shortens the text on `dm` itself, not on a copy, so the handlers and the keyword
	            // box that run afterwards also receive the shortened text.
	            if(dm.isLargeDm) {
	                dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
	            }
	            directMessageNewService.saveDirectMessage(dm);
            } catch (Exception e) {
                ApiLogger.error("handler store new pub , saveDirectMessage error, id=" 
                        + dm.id, e);
            }

		}

		// The switch is read on every call, so toggling it takes effect on the next message
		// without a restart.
		if (McqManager.HANDLER_ENABLE.get()) {
			for (Handler handler : handlerList) {
				// Each handler has its own try block, so one failing handler neither stops the
				// later ones nor changes the returned value.
				try {
					handler.saveDirectMessage(dm);
				} catch (Exception e) {
					ApiLogger.error("handler " + handler.getClass().getSimpleName() + " saveDirectMessage error: id="
							+ dm.id, e);
				}
			}
		}
		if (dm.matchKeyword) { // keyword messages also go to the receiver's keyword box, after the handlers
		    saveRelationForV(dm);
		}
		return retr;
	}

	public DirectMessage deleteDirectMessageByAdmin(long dmId) {
		DirectMessage retr = directMessageService.deleteDirectMessageByAdmin(dmId);
		// Not wrapped in a try: if this throws, the primary delete has already happened but no
		// handler is notified.
		groupDmService.deleteDirectMessageByAdmin(dmId);
		
		if (McqManager.HANDLER_ENABLE.get()) {
			for (Handler handler : handlerList) {
				try {
					handler.deleteDirectMessageByAdmin(dmId);
				} catch (Exception e) {
					ApiLogger.error("handler " + handler.getClass().getSimpleName()
							+ " deleteDirectMessageByAdmin error: id=" + dmId, e);
				}
			}
		}
		return retr;
	}

	public DirectMessage deleteDirectMessage(long dmId, long owneruid) {
		DirectMessage retr = directMessageService.deleteDirectMessage(dmId, owneruid);
        // A non-null result means a commerce message was removed, and the owner's relation with
        // the other party is rebuilt from it.
        DirectMessage groupRetr = groupDmService.deleteDirectMessage(dmId, owneruid);
        if (null != groupRetr) {
            long otheruid = 0;
            try {
                // Picks whichever party is not the owner. For example, with sender 10, recipient
                // 20 and owner 10, `otheruid` becomes 20.
                if (groupRetr.sender.id == owneruid) {
                    otheruid = groupRetr.recipient.id;
                } else {
                    otheruid = groupRetr.sender.id;
                }

                // The time taken from the message id is multiplied by 1000 before being passed as
                // the relation's timestamp.
                directMessageService.addDMFriendForOccupying(owneruid, otheruid,
                        UuidHelper.getTimeFromId(groupRetr.id)*1000L);
            } catch (Exception e) {
                // If the lookup fails before assignment, the log shows `otheruid=0`.
                ApiLogger.warn("Add DMFriend for occupying fail when delete commerceDm, owneruid="
                        + owneruid + ", otheruid=" + otheruid + ", dmid=" + groupRetr.id);
            }
        }
        
		if (McqManager.HANDLER_ENABLE.get()) {
			for (Handler handler : handlerList) {
				try {
					handler.deleteDirectMessage(dmId, owneruid);
				} catch (Exception e) {
					ApiLogger.error("handler " + handler.getClass().getSimpleName() + " deleteDirectMessage error: id="
							+ dmId + ",owneruid=" + owneruid, e);
				}
			}
		}
		return retr;
	}

	public DirectMessage deleteDirectMessage(DirectMessage dm, long owneruid) {
		DirectMessage retr = directMessageService.deleteDirectMessage(dm, owneruid);
		groupDmService.deleteDirectMessage(dm, owneruid);
		if (McqManager.HANDLER_ENABLE.get()) {
			for (Handler handler : handlerList) {
				try {
					handler.deleteDirectMessage(dm, owneruid);
				} catch (Exception e) {
					ApiLogger.error("handler " + handler.getClass().getSimpleName() + " deleteDirectMessage error: id="
							+ dm.id + ",owneruid=" + owneruid, e);
				}
			}
		}
		return retr;
	}

	public boolean deleteDirectMessageWith(long owneruid, long otheruid) {
		boolean retr = directMessageService.deleteDirectMessageWith(owneruid, otheruid);
		// Read before the group delete runs, so the id reflects the conversation as it was before
		// removal.
		long commerceContactLastDmid = getCommerceContactLatestDmId(owneruid, otheruid);
        boolean groupRetr = groupDmService.deleteDirectMessageWith(owneruid, otheruid);
        // The value -1 from the lookup means there is no usable id, so the relation is only
        // re-added when a commerce message was deleted and a positive id was found.
        if (groupRetr && commerceContactLastDmid > 0) {
            try {
                directMessageService.addDMFriendForOccupying(owneruid, otheruid,
                        UuidHelper.getTimeFromId(commerceContactLastDmid)*1000L);
            } catch (Exception e) {
                ApiLogger.warn("Add DMFriend for occupying fail when delete commerceDmWith, owneruid="
                        + owneruid + ", otheruid=" + otheruid + ", dmid=" + commerceContactLastDmid);
            }
        }
        
		if (McqManager.HANDLER_ENABLE.get()) {
			for (Handler handler : handlerList) {
				try {
					handler.deleteDirectMessageWith(owneruid, otheruid);
				} catch (Exception e) {
					ApiLogger.error("handler " + handler.getClass().getSimpleName()
							+ " deleteDirectMessageWith error: owneruid=" + owneruid + ",otheruid=" + otheruid, e);
				}
			}
		}
		return retr;
	}

	public List<DirectMessage> deleteDirectMessagesByAdmin(List<Long> ids) {
		List<DirectMessage> retr = directMessageService.deleteDirectMessagesByAdmin(ids);
		groupDmService.deleteDirectMessagesByAdmin(ids);
		
		// Built lazily, at most once per call, and only when some handler fails. Later failures
		// reuse the same string.
		StringBuilder builder = null;
		if (McqManager.HANDLER_ENABLE.get()) {
			for (Handler handler : handlerList) {
				try {
					handler.deleteDirectMessagesByAdmin(ids);
				} catch (Exception e) {
					if (builder == null) {
						StringBuilder temp = new StringBuilder();
						for (Long id : ids) {
							temp.append(id).append(";");
						}
						// Drops the trailing separator, so ids [5, 7] log as "5;7" and an empty
						// list logs as "".
						if (temp.length() > 0) {
							temp.setLength(temp.length() - 1);
						}
						builder = temp;
					}
					ApiLogger.error("handler " + handler.getClass().getSimpleName()
							+ " deleteDirectMessagesByAdmin error: ids=" + builder.toString(), e);
				}
			}
		}
		return retr;
	}

	public List<DirectMessage> deleteDirectMessages(List<Long> ids, long owneruid) {
	    List<DirectMessage> retr = directMessageService.deleteDirectMessages(ids, owneruid);
        // Stays null if the lookup fails, and a null value skips the relation re-add below.
        List<long[]> commerceDmContacts = null;
        try {
            commerceDmContacts = directMessageService.getCommerceDmContact(owneruid);
        } catch (Exception e) {
            ApiLogger.warn("Get commerceDm contact fail. owneruid=" + owneruid, e);
        }
        boolean groupRetr = groupDmService.deleteDirectMessages(ids, owneruid);
        if (groupRetr && null != commerceDmContacts && commerceDmContacts.size() > 0) {
            for (long[] contact : commerceDmContacts) {
                try {
                    // `contact[0]` is the other user and `contact[1]` that contact's latest
                    // commerce message id. A relation is only re-added when that latest message is
                    // among the deleted ids.
                    if (ids.contains(contact[1])) {

                        directMessageService.addDMFriendForOccupying(owneruid, contact[0],
                                UuidHelper.getTimeFromId(contact[1])*1000L);
                    }
                } catch (Exception e) {
                    ApiLogger.warn("Add DMFriend for occupying fail when batch delete commerceDm, owneruid="
                            + owneruid + ", otheruid=" + contact[0] + ", dmid=" + contact[1]);
                }
            }
        }

		StringBuilder builder = null;
		if (McqManager.HANDLER_ENABLE.get()) {
			for (Handler handler : handlerList) {
				try {
					handler.deleteDirectMessages(ids, owneruid);
				} catch (Exception e) {
					if (builder == null) {
						StringBuilder temp = new StringBuilder();
						for (Long id : ids) {
							temp.append(id).append(";");
						}
						if (temp.length() > 0) {
							temp.setLength(temp.length() - 1);
						}
						builder = temp;
					}
					ApiLogger.error("handler " + handler.getClass().getSimpleName()
							+ " deleteDirectMessages error: owneruid=" + owneruid + ",ids=" + builder.toString(), e);
				}
			}
		}
		return retr;
	}

	public boolean deleteAllDirectMessagesByUid(long uid, boolean inbox) {
		boolean retr = directMessageService.deleteAllDirectMessagesByUid(uid, inbox);
		// The group store is only cleared when the inbox is being deleted.
		if (inbox) {
			groupDmService.deleteAllDirectMessagesByUid(uid, inbox);
		}
		
		if (McqManager.HANDLER_ENABLE.get()) {
			for (Handler handler : handlerList) {
				try {
					handler.deleteAllDirectMessagesByUid(uid, inbox);
				} catch (Exception e) {
					ApiLogger.error("handler " + handler.getClass().getSimpleName()
							+ " deleteAllDirectMessagesByUid error: uid=" + uid + ",inbox=" + inbox, e);
				}
			}
		}
		return retr;
	}

	public boolean deleteAllDirectMessagesByUid(long uid) {
	    boolean retr = directMessageService.deleteAllDirectMessagesByUid(uid);
        List<long[]> commerceDmContacts = null;
        try {
            commerceDmContacts = directMessageService.getCommerceDmContact(uid);
        } catch (Exception e) {
            ApiLogger.warn("Get commerceDm contact fail. owneruid=" + uid, e);
        }
        boolean groupRetr = groupDmService.deleteAllDirectMessagesByUid(uid);
        if (groupRetr && null != commerceDmContacts && commerceDmContacts.size() > 0) {
            // Unlike the batch delete, no id filter is applied, because every message of the user
            // was removed.
            for (long[] contact : commerceDmContacts) {
                try {
                    directMessageService.addDMFriendForOccupying(uid, contact[0],
                            UuidHelper.getTimeFromId(contact[1])*1000L);
                } catch (Exception e) {
                    ApiLogger.warn("Add DMFriend for occupying fail when delete all commerceDm, owneruid="
                            + uid + ", otheruid=" + contact[0] + ", dmid=" + contact[1]);
                }
            }
        }
		if (McqManager.HANDLER_ENABLE.get()) {
			for (Handler handler : handlerList) {
				try {
					handler.deleteAllDirectMessagesByUid(uid);
				} catch (Exception e) {
					ApiLogger.error("handler " + handler.getClass().getSimpleName()
							+ " deleteAllDirectMessagesByUid error: uid=" + uid, e);
				}
			}
		}
		return retr;
	}
	
	/**
	 * 先更新主库的私信，未成功时再更新pub库
	 */
    public boolean updateInvite(DirectMessage dm) {
        boolean ret = false;
        // A false result from both stores returns false; an exception from either propagates.
        ret = directMessageService.updateDm(dm);
        if(!ret) {
          ret = directMessageNewService.updateDm(dm);
        }
        return ret;
    }
    
    /**
     * 删除 pub两个人的所有直信
     *
     * @param owneruid
     * @param otheruid
     * @return
     */
    public boolean deletePubWithMessages(long owneruid, long otheruid){
        // Works on the pub store only; neither the group service nor the handler list is told
        // about this delete.
        boolean ret = directMessageNewService.deleteDirectMessagesWith(owneruid, otheruid);
        return ret;
    }

    /**
     * 删除某一条pub消息
     *
     * @param dmId
     * @param owneruid
     * @return
     */
    public DirectMessage deletePubDirectMessage(long dmId, long owneruid){
        DirectMessage dm = directMessageNewService.deleteDirectMessage(dmId, owneruid);
        return dm;
    }

    /**
     * 批量删除ids消息
     *
     * @param ids
     * @param owneruid
     * @return
     */
    public List<DirectMessage> deletePubDirectMessages(List<Long> ids, long owneruid){
        List<DirectMessage> list = directMessageNewService.deleteDirectMessages(ids, owneruid);
        return list;
    }

    /**
     * 删除uid所有pub收件箱信件
     *
     * @param owneruid
     * @return
     */
    public boolean deletePubDirectMessagesAll(long owneruid){
        // Pub store only, like the other `deletePub*` methods.
        return directMessageNewService.deleteAllDirectMessagesByUid(owneruid);
    }

    private boolean needStorePub(DirectMessage dm) {
        // Each constant is compared through its own `equals`, so a null box type counts as no
        // match. The method returns true for a content box of PUB or BOTH, or a receiver box of
        // PUB.
        if (DmBoxType.PUB.value().equals(dm.content_box_type) ||
                DmBoxType.BOTH.value().equals(dm.content_box_type)) {
            return true;
        }
        if (DmBoxType.PUB.value().equals(dm.receiver_box_type)) {
            return true;
        }
        return false;
    }
	
    public boolean saveRelationForV(DirectMessage dm) {
        // Reports success as a non-null result from the keyword store.
        DirectMessage ret=autoReplyDmService.saveDirectMessage(dm);
        return ret!=null;
    }
    
    /**
     * 删除关系
     * @param owneruid
     * @param otheruids
     * @param isFromIM
     * @return
     */
	public boolean deleteDirectMessageFriends(long owneruid, long[] otheruids, boolean isFromIM) {
        // A null or empty array deletes nothing and returns true.
        if(null != otheruids &&  otheruids.length != 0) {
            boolean allDeleted = true;
            for(long otheruid : otheruids) {
                try {
                    boolean ret = directMessageService.deleteDMFriend(owneruid, otheruid);
                    
                    // Pushes only after a successful relation delete, for requests not coming from
                    // IM, while the WEBIM_WRITE switch is on and a writer is set.
                    if(ret && !isFromIM && McqManager.WEBIM_WRITE.get() && webimMcqWriter != null){
    			    	// Outside the inner try, so a parser exception reaches the outer catch and
    			    	// marks the result false.
    			    	String msg = messageParser.toForwardDelFriend(owneruid, otheruid);
    	        		try {
    			        	webimMcqWriter.writeMsg(msg);
    	        			ApiLogger.info("Push DelFriend msg to webim, [" + msg + "]");
    	        		}catch (Exception e) {
    	        			ApiLogger.error("WebimWriter DelFriend msg error, msg="+msg);
    	        		}
    				}
                } catch (Exception e) {
                   ApiLogger.warn("DirectMessageHandler delete DMFriend fail. owneruid="+owneruid+ ", otheruid="+otheruid, e);
                   // The loop continues with the remaining uids. Only an exception turns the
                   // result false; a false return from `deleteDMFriend` does not.
                   allDeleted = false;
                }
            }
            return allDeleted;
        }
        return true;
    }
    
    /**
     * Returns `contact[1]` of the first contact whose `contact[0]` equals `otheruid`. It returns
     * -1 when the list is null, no contact matches or the lookup throws.
     */
    private long getCommerceContactLatestDmId(long owneruid, long otheruid) {
        try {
            List<long[]> commerceContacts = directMessageService.getCommerceDmContact(owneruid);
            if (null == commerceContacts) {
                return -1;
            }
            for (long[] contact : commerceContacts) {
                if (contact[0] == otheruid) {
                    return contact[1];
                }
            }
        } catch (Exception e) {
            ApiLogger.warn("Get commerceContact latestDmId fail. owneruid=" + owneruid + ", otheruid=" + otheruid, e);
        }
        return -1;
    }
    
	public void setDirectMessageService(DirectMessageService directMessageService) {
		this.directMessageService = directMessageService;
	}
	
    public void setDirectMessageNewService(DirectMessageService directMessageNewService) {
        this.directMessageNewService = directMessageNewService;
    }
	
    public void setAutoReplyDmService(DirectMessageService autoReplyDmService) {
        this.autoReplyDmService = autoReplyDmService;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Handler> getHandlerList() {
        return handlerList;
    }

    public void setHandlerList(List<Handler> handlerList) {
        this.handlerList = handlerList;
    }

}
