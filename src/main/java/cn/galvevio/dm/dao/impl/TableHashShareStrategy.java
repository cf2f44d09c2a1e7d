/*
 * Routes an id to a database name, a table suffix and a JdbcTemplate by hashing it with
 * ApiUtil.getHash4split over splitCount buckets. The database is shareDBPrefix plus (hash %
 * shareDBCount + 1), or the bare prefix when there is one database. The table is hash /
 * shareDBCount + 1, and templates are taken from dmJts by groups of splitPortByTable tables.
 * splitCount and splitPortByTable must be set before any lookup.
 */
package cn.galvevio.dm.dao.impl;

import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.data.dao.util.JdbcTemplate;

public class TableHashShareStrategy extends AbstractShareStrategy {

	/**
	 * Number of hash buckets passed to getHash4split; it bounds the hash that both the database
	 * and the table derive from.
	 */
	private int splitCount;

	/**
	 * 一个db上的表
	 */
	private int splitPortByTable;

	@Override
    public String getTableSuffix(long id) {
		return String.valueOf(getTable(id));
	}
	
	@Override
    public JdbcTemplate getIdxJdbcTemplate(String dbname) {
		// Lookup by database name is always rejected; callers must use the id-based overload.
		throw new RuntimeException("getIdxJdbcTemplate method not supported");
		
	}

	@Override
    public String getDBName(long id) {
		if(shareDBCount==1){
			return shareDBPrefix;
		}
		long hash = ApiUtil.getHash4split(id, splitCount);
		// Example: with hash 35 and shareDBCount 16, this yields the prefix plus "4" (35 % 16 +
		// 1), while getTable gives 35 / 16 + 1 = 3.
		return shareDBPrefix + (hash % shareDBCount + 1);
	}
	
	private int getTable(long id){
		int hash = ApiUtil.getHash4split(id, splitCount);
		//(hash/shareDBCount)有可能会变到两个库上
		return hash / shareDBCount + 1;
	}

	@Override
    public JdbcTemplate getIdxJdbcTemplate(long id) {
		return getIdxJdbcTemplateByTable(id);
	}

	// splitPortByTable
	@Override
	public JdbcTemplate getIdxJdbcTemplateByTable(long id) {
		int table = getTable(id);
		//同一个db上的表
		String key = String.valueOf((table-1) / splitPortByTable);
		JdbcTemplate jt = dmJts.get(key);
		return jt;
	}

	public void setSplitCount(int splitCount) {
		this.splitCount = splitCount;
	}

	public void setSplitPortByTable(int splitPortByTable) {
		this.splitPortByTable = splitPortByTable;
	}
	
	/**
	 * Prints the database and table numbers for a sample uid using 8192 buckets and 16 databases,
	 * the same formulas as getDBName and getTable.
	 */
	public static void main(String[] args) {
		long uid = 3478957601L;
		
		long hash = ApiUtil.getHash4split(uid, 8192);
		String dbName = String.valueOf(hash % 16 + 1);
		String tableName = String.valueOf(hash / 16 + 1);
		System.out.println("dbname:" + dbName);
		System.out.println("tablename:" + tableName);
		
	}
	
}
