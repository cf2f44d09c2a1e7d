/*
 * Loads a server table as JSON over HTTP, starts one ConnectionWorkerThread per host, and routes
 * chat, feed, system, automatic and presence packets to a server chosen from a user id. init must
 * run before any send: it clears and refills imsTable (by id) and imsmap (by host), creates
 * workers keyed by host plus "|", and sets the hostname ProtoBuffUtil stamps on every packet. Each
 * send method builds a packet, picks table id (uid / 10) % table size, attaches a route chart of
 * the other hosts and delivers; if that fails, send tries the other enabled hosts until one
 * accepts.
 */
package cn.galvevio.dm.protobuf;

import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.dm.model.VikaMessage;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ImusConnectionPool {
	private Map serverConnections = new ConcurrentHashMap();// current connection
	private String hostname;
	private String imsTableUrl;
	private String type;
	private String ver;
	private final static String key_split_str = "|";
	private final static String defaultDomain = "@weibo.com";
	private static ApacheHttpClient httpclient=new ApacheHttpClient();
	/**
	 * getOFHost looks up ids 0 to size-1, so the loaded table needs an entry for each of those
	 * ids.
	 */
	private Map imsTable = new HashMap();// server table by id
	private Map imsmap = new HashMap();// server table by host

	public void init() {

		imsmap.clear();
		imsTable.clear();
		serverConnections.clear();
		initImsTable();
		Iterator iterator = imsmap.keySet().iterator();
		while (iterator.hasNext()) {
			String k = (String) iterator.next();
			// Each new worker connects synchronously in its constructor, so init can block up to
			// 30 seconds per unreachable host.
			if (serverConnections.get(k + key_split_str) == null) {
				ImsTable t = (ImsTable) imsmap.get(k);
				if (k != null && t != null) {
					int port = t.getPort();
					ConnectionWorkerThread thread = new ConnectionWorkerThread(k, port);
					serverConnections.put(k + key_split_str, thread);
				}
			}
		}
      ProtoBuffUtil.hostname = hostname;
	}

	 public void initImsTable()
	   {
		   	try{  
		   		// The service must answer with a JSON array of objects with id, host, port and
		   		// flag fields; any HTTP or parse error is only logged, leaving the tables holding
		   		// whatever rows were read before it.
		   		String ofCfgs = httpclient.get(imsTableUrl+"?type="+type+"&ver="+ver);
		   		 System.out.println("load ofconfig:"+ofCfgs);
		        JsonFactory f = new JsonFactory();
		        JsonParser jp = f.createJsonParser(new StringReader(ofCfgs));
		        // read begin array
		        jp.nextToken();
		        
		        while(jp.nextToken()!=JsonToken.END_ARRAY)
		        {
		        	 ImsTable table = new ImsTable();
		        // read begin object
		        while(jp.nextToken()!=JsonToken.END_OBJECT){
		        	String fieldname = jp.getCurrentName();
		        	
		        	// A null field name ends the current object early.
		        	if(fieldname==null)
		        		break;
		        	jp.nextToken();
		        if(fieldname.equals("id"))
		        {
		        	// Non-numeric id, port and flag values are converted with 0 as the fallback
		        	// argument.
		        	table.setId(Util.convertInt(jp.getText(), 0));
		        }
		        if(fieldname.equals("host"))
		        {	
		        	table.setHost(jp.getText());
		        }
		        if(fieldname.equals("port"))
		        {
		        	 table.setPort(Util.convertInt(jp.getText(), 0));
		        }
		        if(fieldname.equals("flag"))
		        {
		        	table.setFlag(Util.convertInt(jp.getText(), 0));
		        }
		        }
		        if(table.getHost()!=null)
		        {
		        	table.setSrcHost(table.getHost());
		        }
		        // Rows sharing an id or a host overwrite each other, so imsTable.size(), the
		        // modulus the send methods use, can differ from imsmap.size().
		        imsTable.put(table.getId(), table);
		        imsmap.put(table.getHost(), table);
		        } 
		    } catch (Exception e) {
		    	ApiLogger.error("initImsTable error:"+e);
		    }
	   }
    public boolean sendNomalChatData(long uid,String srcResource,long senderuid,String destResource,String content)
    {
    	
    	VikaProtocol pkg = ProtoBuffUtil.getSendNomalMessage(uid+defaultDomain
                +"/"+srcResource,senderuid+defaultDomain+"/"+destResource, content);
          if (imsTable.isEmpty()) return false; // no host table was loaded: nothing to send to
          // Routing follows the sender: senderuid 1234 with 3 table entries gives 123 % 3 = 0, so
          // the host of id 0 is used.
          int nodid=(int) ((senderuid/10)%imsTable.size());
    	String host=getOFHost(nodid);
    	return send(host, pkg);
    }
	public boolean sendFeedData(long uid,long senderuid,String content)
	{
	  VikaProtocol pkg = ProtoBuffUtil.getSendMessage(senderuid+defaultDomain,uid+defaultDomain, content);
        if (imsTable.isEmpty()) return false;
        int nodid=(int) ((senderuid/10)%imsTable.size());
	  String host=getOFHost(nodid);
	  return send(host, pkg);
	}
	public boolean sendXMessage(long uid,long senderuid,String content,String type)
	{
	  VikaProtocol pkg = ProtoBuffUtil.getSendXMessage(senderuid+defaultDomain,uid+defaultDomain, content,type);
        if (imsTable.isEmpty()) return false;
        int nodid=(int) ((senderuid/10)%imsTable.size());
	  String host=getOFHost(nodid);
	  return send(host, pkg);
	}
	   public boolean sendXMessage(long uid,long senderuid,VikaMessage vikamsg)
	   {
		  	  VikaProtocol pkg = ProtoBuffUtil.getSendXMessage(senderuid+defaultDomain+"/"+vikamsg.getResource(),uid+defaultDomain+"/"+vikamsg.getResource(), vikamsg);
		        if (imsTable.isEmpty()) return false;
		        int nodid=(int) ((senderuid/10)%imsTable.size());
			  String host=getOFHost(nodid);
			  return send(host, pkg);
	   }
	public boolean sendAutoMessage(long uid,long senderuid,String msg,String resource)
	{
		 
		 	 VikaProtocol pkg = ProtoBuffUtil.getSendAutoMessage(senderuid+defaultDomain+"/"+resource,uid+defaultDomain+"/"+resource, msg);
		        if (imsTable.isEmpty()) return false;
		        int nodid=(int) ((senderuid/10)%imsTable.size());
		    	String host=getOFHost(nodid);
		    	return send(host, pkg);
		  
	}
	public boolean sendPresence(long uid,String resource,String status)
	{
	    VikaProtocol pkg= ProtoBuffUtil.getPresence(uid+defaultDomain+"/"+resource,status);
	    if (imsTable.isEmpty()) return false;
	    // Presence is routed by the user's own uid, as there is no sender.
	    int nodid=(int) ((uid/10)%imsTable.size());
		  String host=getOFHost(nodid);
    	  return send(host, pkg);
	}
	private boolean send(String host,VikaProtocol pkg)
	{
		 ApiLogger.debug(host+"serverConnections--"+serverConnections);
		 ApiLogger.debug(host+"serverConnections--"+serverConnections);
		 ApiLogger.debug(host+"imsmap--"+imsmap);
		// Every delivery attempt carries a chart listing the source hosts of all servers other
		// than its target.
		pkg.setRouteChart(getRouteChart(host));
		boolean sendStatus= ((ConnectionWorkerThread) serverConnections.get(host + key_split_str))
		.deliver(pkg.getVikaPacket());
		if(!sendStatus)
		{
			
		      // fall back to the other enabled servers
		      Iterator iterator = imsmap.keySet().iterator();
		      while(iterator.hasNext())
		      {
		    	  String k = (String) iterator.next();
		    	  ImsTable t = (ImsTable) imsmap.get(k);
		    	  if(k != null && t != null)
		    	  {
		    		// Skips the failed host and hosts whose flag is 0 or less, rebuilds the route
		    		// chart for each candidate, and stops at the first successful delivery; a host
		    		// with no worker leaves sendStatus unchanged.
		    		if(t.flag>0&& !t.getHost().equals(host)) {
		    			 pkg.setRouteChart(getRouteChart(k));
		    			 ConnectionWorkerThread fallback = (ConnectionWorkerThread) serverConnections.get(k + key_split_str);
		    			 if (fallback != null)
		    			 sendStatus =fallback
		     			.deliver(pkg.getVikaPacket());
		    			 if(sendStatus)
		    			 {
		    				 break;
		    			 }
		    		}
		    	  }
		      } 
		}
		return  sendStatus; 
	}
	private String getRouteChart(String host) {

		StringBuilder sb = new StringBuilder();
		 Iterator iterator = imsmap.keySet().iterator();
	      while(iterator.hasNext())
	      {
	    	  String k = (String) iterator.next();
	    	  ImsTable t = (ImsTable) imsmap.get(k);
	    	  if(k != null && t != null){
	    	  // Compares ignoring case, while the fallback loop in send compares hosts exactly;
	    	  // with hosts a, b and c and target b, the result is "a|c|", in HashMap iteration
	    	  // order.
	    	  if(!k.equalsIgnoreCase(host)){
	    	  sb.append(t.getSrcHost()).append("|");
	    	  }
	    	  }
	      } 
		return sb.toString();
	}
     private String getOFHost(int nodid)
     {
		// Throws NullPointerException when no table row has this id.
		return  ((ImsTable)imsTable.get(nodid)).getHost();
     }


	public String getImsTableUrl() {
		return imsTableUrl;
	}
	public void setImsTableUrl(String imsTableUrl) {
		this.imsTableUrl = imsTableUrl;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	
	
	public static String getDefaultDomain() {
		return defaultDomain;
	}
}
