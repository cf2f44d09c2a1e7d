/*
 * Builds VikaProtocol packets whose payload is an XML message or presence stanza, filled from
 * string templates whose $name$ placeholders are replaced by XML-escaped values. Every packet is
 * stamped with the static hostname, which ImusConnectionPool.init sets, so packets built before
 * init carry an empty host. The two numbers given to the VikaProtocol constructor differ by kind:
 * 4 and 1 for the heartbeat, 1 and 3 for messages, 1 and 1 for presence.
 */
package cn.galvevio.dm.protobuf;

import cn.galvevio.dm.model.VikaMessage;

import org.apache.commons.lang.StringEscapeUtils;

public class ProtoBuffUtil {
    public static String hostname = "";
  	
	public static  String presenceStr = "<presence from=\"$from$\" type=\"$status$\"/>";
  	public static  String messageStr = "<message to=\"$to$\" from=\"$from$\">"
  		+ "<body>$content$</body>"
  		+ "<subject></subject>" + "</message>";
  	
  	
  	public static String messageNomalStr="<message to=\"$to$\" type=\"chat\" from=\"$from$\"><body>$content$</body></message>";
  	public static  String xmessageStr = "<message  from=\"$from$\"" +
  			" to=\"$to$\"" +
  			"  type=\"headline\"><x xmlns=\"vika:sysmsg\" type=\"$type$\">$content$</x></message>";
  	

	public static VikaPacketProto.VikaPacket getHeartbeatPacket() {
		VikaProtocol protocol = new VikaProtocol(hostname, 4, 1);
		return protocol.getVikaPacket();
	}
	public static VikaProtocol getSendNomalMessage(String userJid,String toJid ,String content)
	{
		 VikaProtocol protocol = new VikaProtocol(hostname, 1, 3);
	     // String.replace substitutes every occurrence, and each value is escaped first, so
	     // content a<b lands in the body as a&lt;b.
	     String msg = messageNomalStr.replace("$to$", StringEscapeUtils.escapeXml(toJid));
	     msg = msg.replace("$from$", StringEscapeUtils.escapeXml(userJid));
	     msg = msg.replace("$content$", StringEscapeUtils.escapeXml(content));
	     protocol.build(userJid, toJid, -1, -1, msg);
	     return protocol;
	}
	public static VikaProtocol getSendMessage(String userJid,String toJid ,String content)
	{
		 VikaProtocol protocol = new VikaProtocol(hostname, 1, 3);
     // Unlike getSendNomalMessage, this stanza has no type attribute and carries an empty subject
     // element.
     String msg = messageStr.replace("$to$", StringEscapeUtils.escapeXml(toJid));
     msg = msg.replace("$from$", StringEscapeUtils.escapeXml(userJid));
     msg = msg.replace("$content$", StringEscapeUtils.escapeXml(content));
     protocol.build(userJid, toJid, -1, -1, msg);
     return protocol;
		
	}
		public static VikaProtocol getSendXMessage(String userJid,String toJid ,String content,String type)
	{
		 VikaProtocol protocol = new VikaProtocol(hostname, 1, 3);
  String msg = xmessageStr.replace("$to$", StringEscapeUtils.escapeXml(toJid));
  msg = msg.replace("$from$", StringEscapeUtils.escapeXml(userJid));
  msg = msg.replace("$content$", StringEscapeUtils.escapeXml(content));
  msg = msg.replace("$type$", StringEscapeUtils.escapeXml(type));
  protocol.build(userJid, toJid, -1, -1, msg);
  return protocol;
		
	}
		 public static VikaProtocol getSendXMessage(String userJid,String toJid,VikaMessage vikamsg)
		 {
			 VikaProtocol protocol = new VikaProtocol(hostname, 1, 3);
			 StringBuilder sb = new StringBuilder();
			 // Built by hand rather than from xmessageStr so that each attribute of the x element
			 // appears only when the matching vikamsg field is non-null.
			 sb.append("<message  from=\"").append(StringEscapeUtils.escapeXml(userJid)).append("\"");
			 sb.append("  to=\"").append(StringEscapeUtils.escapeXml(toJid)).append("\"  type=\"headline\"><x xmlns=\"vika:sysmsg\" ");
			 if(vikamsg.getType()!=null)
			 {
				 sb.append("  type=\"").append(StringEscapeUtils.escapeXml(vikamsg.getType())).append("\"");
			 }
			 if(vikamsg.getAction()!=null)
			 {
				 sb.append("  action=\"").append(StringEscapeUtils.escapeXml(vikamsg.getAction())).append("\""); 
			 }
			 if(vikamsg.getExpire()!=null)
			 {
				 sb.append("  expire=\"").append(StringEscapeUtils.escapeXml(String.valueOf(vikamsg.getExpire()))).append("\"");  
			 }
			 if(vikamsg.getActionlink()!=null)
			 {
				 sb.append("  actionlink=\"").append(StringEscapeUtils.escapeXml(vikamsg.getActionlink())).append("\"");  
			 }
			 if(vikamsg.getActiontitle()!=null)
			 {
				 sb.append("  actiontitle=\"").append(StringEscapeUtils.escapeXml(vikamsg.getActiontitle())).append("\"");  
			 }
			 if(vikamsg.getVers()!=null)
			 {
				 sb.append("  vers=\"").append(StringEscapeUtils.escapeXml(String.valueOf(vikamsg.getVers()))).append("\"");  
			 }
			 if(vikamsg.getSysid()!=null)
			 {
				 sb.append("  sysid=\"").append(StringEscapeUtils.escapeXml(String.valueOf(vikamsg.getSysid()))).append("\"");  
			 }
			 sb.append(">").append(StringEscapeUtils.escapeXml(vikamsg.getData())).append("</x>");
			 if(vikamsg.getExtend()!=null)
			 {
				 // The extend text goes after </x> without escaping, so it must already be
				 // well-formed XML to keep the stanza valid.
				 sb.append(vikamsg.getExtend());
			 }
			 sb.append("</message>");
			 protocol.build(userJid, toJid, -1, -1, sb.toString());
			 return protocol;
		 }
		
	/**
	 * The message is sent as given, with no template or escaping, so the caller must supply the
	 * complete stanza.
	 */
	public static VikaProtocol getSendAutoMessage(String userJid,String toJid ,String msg)
    {
    	    VikaProtocol protocol = new VikaProtocol(hostname, 1, 3);
    		protocol.build(userJid, toJid, -1, -1, msg);
    		 return protocol;
    }
	 public static VikaProtocol getPresence(String userJid,String status)
	  {
		  
	      VikaProtocol protocol = new VikaProtocol(hostname, 1, 1);
	      String msg = presenceStr.replace("$from$", StringEscapeUtils.escapeXml(userJid));
	      msg = msg.replace("$status$", StringEscapeUtils.escapeXml(status));
	      // Presence has no recipient: build gets null for the target id and 6 where the message
	      // builders pass -1.
	      protocol.build(userJid, null, 6, -1, msg);	  
		  return  protocol;
	  }
}
