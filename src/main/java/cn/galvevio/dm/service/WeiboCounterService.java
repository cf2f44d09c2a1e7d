package cn.galvevio.dm.service;

import cn.galvevio.api.SinaUser;

import java.util.List;

/**
 * Description:私信服务的weibocounter
 * 
 */
public interface WeiboCounterService {
    /**
     * 更新用户的counter并返回
     * @param screenNames
     * @return
     */
    public List<SinaUser> updateSinaUserCounter(List<SinaUser> screenNames);
    
}
