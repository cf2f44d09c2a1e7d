package cn.galvevio.dm.service;

/**
 * Description:管理discover的receiversetting
 * 
 */
public interface ReceiverSettingService {
    
    /**
     * 设置setting
     * @param uid
     *            用户id
     * @return boolean
     */
    public boolean addReceiverSetting(long uid);
    
    /**
     * 用户是否设置过setting
     * @param uid
     *            用户id
     * @return boolean
     */
    public boolean hasSetReceiverSetting(long uid);
    
    /**
     * 删除setting
     * @param uid
     *            用户id
     * @return boolean
     */
    public boolean removeReceiverSetting(long uid);
    
    /**
     * 查询setting是否为todayReceive
     * @param uid
     *            用户id
     * @return boolean
     */
    public boolean queryReceiverSetting(long uid);
    
}
