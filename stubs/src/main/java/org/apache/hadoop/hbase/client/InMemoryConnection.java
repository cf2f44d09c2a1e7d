// Stand-in for an HBase cluster connection (no HBase server here): tables kept in memory by InMemoryTable.
package org.apache.hadoop.hbase.client;

import cn.galvevio.api.hbase.InMemoryTable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.security.User;

/**
 * Named by {@code hbase.client.connection.impl} (hbase-site.xml), so HConnectionManager.createConnection
 * builds it instead of a ZooKeeper-backed connection. It lives in HBase's client package because
 * ClusterConnection names package-private types; the adapter hands every call to a proxy that answers
 * getTable, getConfiguration and the close/abort calls, and refuses the rest.
 */
class InMemoryConnection extends ConnectionAdapter {

    InMemoryConnection(Configuration conf, boolean managed, ExecutorService pool, User user) {
        super(connection(conf));
    }

    private static ClusterConnection connection(final Configuration conf) {
        InvocationHandler handler = new InvocationHandler() {
            private volatile boolean closed;
            private volatile boolean aborted;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("getTable")) {
                    return InMemoryTable.open(tableName(args[0]));
                } else if (name.equals("getConfiguration")) {
                    return conf;
                } else if (name.equals("close")) {
                    closed = true;
                    return null;
                } else if (name.equals("isClosed")) {
                    return closed;
                } else if (name.equals("abort")) {
                    aborted = true;
                    closed = true;
                    return null;
                } else if (name.equals("isAborted")) {
                    return aborted;
                } else if (name.equals("toString")) {
                    return "InMemoryConnection";
                }
                throw new UnsupportedOperationException("in-memory HBase connection: " + name);
            }
        };
        return (ClusterConnection) Proxy.newProxyInstance(ClusterConnection.class.getClassLoader(),
                new Class<?>[] {ClusterConnection.class}, handler);
    }

    private static String tableName(Object name) {
        if (name instanceof TableName) {
            return ((TableName) name).getNameAsString();
        }
        if (name instanceof byte[]) {
            return TableName.valueOf((byte[]) name).getNameAsString();
        }
        return TableName.valueOf((String) name).getNameAsString();
    }
}
