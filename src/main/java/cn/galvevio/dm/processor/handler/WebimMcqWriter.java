/*
 * Writes queue messages through an injected MemcacheClient under the writeKey inherited from
 * McqBaseWriter, logging failures instead of throwing them.
 */
package cn.galvevio.dm.processor.handler;

import cn.galvevio.api.commons.cache.MemcacheClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.SystemTimer;
import cn.galvevio.api.mcq.McqBaseWriter;

public class WebimMcqWriter extends McqBaseWriter {

   private MemcacheClient writer;
   
   
   public MemcacheClient getWriter() {
   	return writer;
   }


	public void setWriter(MemcacheClient writer) {
   	this.writer = writer;
   }

   @Override
   public void writeMsg(String value){
   	long start = SystemTimer.currentTimeMillis();

   	try {
      // A false result from set and a thrown exception are both only logged, so the caller never
      // learns the message was dropped.
      if (!writer.set(writeKey, value)) {
      	ApiLogger.error("Write to queue false, key: " + writeKey + ", value: "
               + value);
      }
   } catch (Exception e) {
   	ApiLogger.error("Write to queue failed, key: " + writeKey + ", value: "
            + value, e);
   }
   long end = SystemTimer.currentTimeMillis();
   // Any write over 200 ms is logged as slow, whether or not it succeeded.
   if (end - start > 200) {
   	ApiLogger.warn(writeKey + " write to mcq too slow, t=" + (end - start));
   }
   }
   
 
	
}
