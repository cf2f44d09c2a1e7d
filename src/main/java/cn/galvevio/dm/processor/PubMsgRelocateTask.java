/*
 * Copies up to maxRelocateCount cached messages of one conversation into the content tables. It
 * reads the ids from the cache, loads the messages, and groups them by database and table. It then
 * submits one add batch per group to a shared pool and blocks until every batch ends. The
 * per-conversation instances carry only the two uids; the services and limits come from the
 * instance last passed to init(), held in a static field. If init() has not run, run() only logs a
 * warning.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.dao.impl.DMClusterDatabases;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.util.CollectionUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Runs when a user writes to another for the first time: the pub messages of that conversation are
 * copied into the direct-message content tables, one PubMsgContentBatchOperaTask per shard, on
 * PubMsgRelocateProcessor's content pool.
 *
 * The no-arg instance is the configuration (a Spring bean): init() publishes it to the tasks, as
 * PubMsgContentBatchOperaTask does.
 */
public class PubMsgRelocateTask implements Runnable {

    /**
     * Written by init(); run() reads it once into a local, so a single run uses one configuration
     * throughout.
     */
    private static PubMsgRelocateTask config;

    private long owneruid;
    private long otheruid;

    private DirectMessageService directMessageNewService;
    private DMClusterDatabases dmClusterDatabases;
    /**
     * Passed with each message id to every DMClusterDatabases lookup below.
     */
    private String contentType = "message";
    /**
     * Upper bound on relocated ids: with 350 cached ids, subList keeps indexes 0 to 199.
     */
    private int maxRelocateCount = 200;

    public PubMsgRelocateTask() {
    }

    /**
     * Per-conversation constructor; this instance's service fields stay null, which is why run()
     * reads them from config.
     */
    public PubMsgRelocateTask(long owneruid, long otheruid) {
        this.owneruid = owneruid;
        this.otheruid = otheruid;
    }

    public void init() {
        config = this;
    }

    @Override
    public void run() {
        PubMsgRelocateTask cfg = config;
        if (cfg == null) {
            ApiLogger.warn("PubMsgRelocateTask not configured, owneruid: " + owneruid + ", otheruid: " + otheruid);
            return;
        }
        try {
            List<Long> ids = cfg.directMessageNewService.getDMWithIdsFromCache(owneruid, otheruid);
            if (ids == null || ids.isEmpty())
                return;
            // subList is a view of the cached list, cut to its first maxRelocateCount entries.
            if (ids.size() > cfg.maxRelocateCount)
                ids = ids.subList(0, cfg.maxRelocateCount);
            List<DirectMessage> dms = cfg.directMessageNewService.getDms(CollectionUtil.listToArr(ids));
            if (dms == null || dms.isEmpty())
                return;
            // one batch per database table
            Map<String, List<DirectMessage>> shards = new LinkedHashMap<String, List<DirectMessage>>();
            for (DirectMessage dm : dms) {
                String key = cfg.dmClusterDatabases.getDBName(dm.id, cfg.contentType) + "."
                        + cfg.dmClusterDatabases.getTableSuffix(dm.id, cfg.contentType);
                List<DirectMessage> shard = shards.get(key);
                if (shard == null) {
                    shard = new ArrayList<DirectMessage>();
                    shards.put(key, shard);
                }
                shard.add(dm);
            }
            List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
            for (List<DirectMessage> shard : shards.values()) {
                // All messages of a shard map to the same database and table, so the first one's
                // id picks the template, database and suffix for the whole shard.
                long id = shard.get(0).id;
                JdbcTemplate jt = cfg.dmClusterDatabases.getIdxJdbcTemplate(id, cfg.contentType);
                String dbName = cfg.dmClusterDatabases.getDBName(id, cfg.contentType);
                String tableSuffix = cfg.dmClusterDatabases.getTableSuffix(id, cfg.contentType);
                // Every shard is submitted before any result is awaited, so the batches can run in
                // parallel on the pool.
                results.add(PubMsgRelocateProcessor.pubMsgContentBatchOperaTaskExecutor.submit(new PubMsgContentBatchOperaTask(owneruid,
                        otheruid, shard, PubMsgContentBatchOperaTask.OperaType.add, jt, dbName, tableSuffix)));
            }
            int ok = 0;
            // Future.get blocks until that batch ends. A batch that throws makes get throw, which
            // jumps to the catch below and skips counting the remaining batches; a false or null
            // result is simply not counted.
            for (Future<Boolean> result : results) {
                if (Boolean.TRUE.equals(result.get()))
                    ok++;
            }
            ApiLogger.info("PubMsgRelocateTask done, owneruid: " + owneruid + ", otheruid: " + otheruid + ", dms: " + dms.size()
                    + ", batches: " + results.size() + ", ok: " + ok);
        } catch (Exception e) {
            ApiLogger.error("PubMsgRelocateTask error, owneruid: " + owneruid + ", otheruid: " + otheruid, e);
        }
    }

    public void setDirectMessageNewService(DirectMessageService directMessageNewService) {
        this.directMessageNewService = directMessageNewService;
    }

    public void setDmClusterDatabases(DMClusterDatabases dmClusterDatabases) {
        this.dmClusterDatabases = dmClusterDatabases;
    }
}
