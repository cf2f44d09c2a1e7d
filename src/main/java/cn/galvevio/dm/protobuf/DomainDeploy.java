/*
 * Maps a non-negative user id to a server number from 1 to serverCount using the id without its
 * last digit; e.g. uid 123 with 4 servers gives 12 % 4 = 0, which becomes 4.
 */
package cn.galvevio.dm.protobuf;

public class DomainDeploy {
	private  static class SimpleNodeStrategy
	{
		
		public static int getServerNodeId(long uid,int serverCount)
		{
			int serverId=0;
			if(uid<10)
			{
				 serverId=(int) (uid%serverCount);
			}
			else
			{
				serverId=(int) (uid/10%serverCount);
			}
			if(serverId==0)
			{
				serverId=serverCount;
			}
			return serverId;
		}
	}
	public static int getUserDeployServerID(long username,int OfHosts)
	{
		return SimpleNodeStrategy.getServerNodeId(username, OfHosts);
	}
	
	
}
