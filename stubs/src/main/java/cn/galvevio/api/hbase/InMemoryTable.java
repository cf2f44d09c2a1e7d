// Stand-in for an HBase region server (no HBase server here): one table's rows kept in memory.
package cn.galvevio.api.hbase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Rows of one table, shared by every connection of the process, with one version per cell. The
 * HTableInterface handed out answers get(Get), batch(List) of Puts/Deletes/Gets, delete(Delete),
 * checkAndDelete and close; a Get's filter runs the way a region server runs it (reset,
 * filterRowKey, filterAllRemaining and filterKeyValue per cell with its seek hints, transformCell,
 * filterRowCells, filterRow).
 */
public class InMemoryTable implements InvocationHandler {

    /**
     * Tables live only in this process's memory, so unlike HBase their rows are lost when the JVM
     * exits.
     */
    private static final ConcurrentMap<String, InMemoryTable> TABLES = new ConcurrentHashMap<String, InMemoryTable>();

    /** row -> family -> qualifier -> cell */
    private final NavigableMap<byte[], NavigableMap<byte[], NavigableMap<byte[], Cell>>> rows =
            new TreeMap<byte[], NavigableMap<byte[], NavigableMap<byte[], Cell>>>(Bytes.BYTES_COMPARATOR);

    public static HTableInterface open(String name) {
        InMemoryTable table = TABLES.get(name);
        if (table == null) {
            TABLES.putIfAbsent(name, new InMemoryTable());
            table = TABLES.get(name);
        }
        return (HTableInterface) Proxy.newProxyInstance(HTableInterface.class.getClassLoader(),
                new Class<?>[] {HTableInterface.class}, table);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        } else if (name.equals("get") && args[0] instanceof Get) {
            return get((Get) args[0]);
        } else if (name.equals("batch") && args[0] instanceof List) {
            Object[] results = args.length > 1 ? (Object[]) args[1] : new Object[((List<?>) args[0]).size()];
            batch((List<?>) args[0], results);
            return args.length > 1 ? null : results;
        } else if (name.equals("delete") && args[0] instanceof Delete) {
            delete((Delete) args[0]);
            return null;
        } else if (name.equals("checkAndDelete") && args.length == 5) {
            return checkAndDelete((byte[]) args[0], (byte[]) args[1], (byte[]) args[2], (byte[]) args[3],
                    (Delete) args[4]);
        } else if (name.equals("close")) {
            return null;
        }
        // HTableInterface methods not handled above, such as put or getScanner, throw here,
        // although HBase serves them.
        throw new UnsupportedOperationException("in-memory HBase table: " + name);
    }

    private synchronized void batch(List<?> actions, Object[] results) throws Exception {
        for (int i = 0; i < actions.size(); i++) {
            Row action = (Row) actions.get(i);
            if (action instanceof Put) {
                put((Put) action);
                results[i] = Result.create(new ArrayList<Cell>());
            } else if (action instanceof Delete) {
                delete((Delete) action);
                results[i] = Result.create(new ArrayList<Cell>());
            } else if (action instanceof Get) {
                results[i] = get((Get) action);
            } else {
                throw new UnsupportedOperationException("in-memory HBase table: batch of " + action.getClass());
            }
        }
    }

    private synchronized void put(Put put) {
        NavigableMap<byte[], NavigableMap<byte[], Cell>> row = rows.get(put.getRow());
        if (row == null) {
            row = new TreeMap<byte[], NavigableMap<byte[], Cell>>(Bytes.BYTES_COMPARATOR);
            rows.put(put.getRow(), row);
        }
        // Every cell gets the current time as its timestamp; a timestamp the caller set on the Put
        // is ignored, whereas HBase keeps it.
        long now = System.currentTimeMillis();
        for (Map.Entry<byte[], List<Cell>> family : put.getFamilyCellMap().entrySet()) {
            NavigableMap<byte[], Cell> columns = row.get(family.getKey());
            if (columns == null) {
                columns = new TreeMap<byte[], Cell>(Bytes.BYTES_COMPARATOR);
                row.put(family.getKey(), columns);
            }
            for (Cell cell : family.getValue()) {
                byte[] qualifier = CellUtil.cloneQualifier(cell);
                // A later put replaces the cell, so only one version is kept, while HBase keeps as
                // many versions as the column family allows.
                columns.put(qualifier, new KeyValue(put.getRow(), family.getKey(), qualifier, now,
                        KeyValue.Type.Put, CellUtil.cloneValue(cell)));
            }
        }
    }

    private synchronized void delete(Delete delete) {
        NavigableMap<byte[], NavigableMap<byte[], Cell>> row = rows.get(delete.getRow());
        if (row == null) {
            return;
        }
        if (delete.getFamilyCellMap().isEmpty()) {
            rows.remove(delete.getRow());
            return;
        }
        for (Map.Entry<byte[], List<Cell>> family : delete.getFamilyCellMap().entrySet()) {
            NavigableMap<byte[], Cell> columns = row.get(family.getKey());
            if (columns == null) {
                continue;
            }
            for (Cell cell : family.getValue()) {
                KeyValue.Type type = KeyValue.Type.codeToType(cell.getTypeByte());
                // Timestamps on a Delete are ignored. DeleteFamilyVersion clears the whole family
                // here, whereas HBase removes only the cells with the given timestamp.
                if (type == KeyValue.Type.DeleteFamily || type == KeyValue.Type.DeleteFamilyVersion) {
                    columns.clear();
                } else {
                    columns.remove(CellUtil.cloneQualifier(cell));
                }
            }
            if (columns.isEmpty()) {
                row.remove(family.getKey());
            }
        }
        if (row.isEmpty()) {
            rows.remove(delete.getRow());
        }
    }

    private synchronized boolean checkAndDelete(byte[] rowKey, byte[] family, byte[] qualifier, byte[] value,
            Delete delete) {
        NavigableMap<byte[], NavigableMap<byte[], Cell>> row = rows.get(rowKey);
        NavigableMap<byte[], Cell> columns = row == null ? null : row.get(family);
        Cell current = columns == null ? null : columns.get(qualifier);
        boolean matches = current == null ? value == null || value.length == 0
                : value != null && Bytes.equals(CellUtil.cloneValue(current), value);
        if (matches) {
            delete(delete);
        }
        return matches;
    }

    private synchronized Result get(Get get) throws Exception {
        List<Cell> cells = new ArrayList<Cell>();
        NavigableMap<byte[], NavigableMap<byte[], Cell>> row = rows.get(get.getRow());
        Filter filter = get.getFilter();
        if (row == null) {
            return Result.create(cells);
        }
        if (filter != null) {
            filter.reset();
            if (filter.filterRowKey(get.getRow(), 0, get.getRow().length)) {
                return Result.create(cells);
            }
        }
        Map<byte[], NavigableSet<byte[]>> wanted = get.hasFamilies() ? get.getFamilyMap() : null;
        Cell seekTo = null;
        scan:
        for (Map.Entry<byte[], NavigableMap<byte[], Cell>> family : row.entrySet()) {
            if (wanted != null && !wanted.containsKey(family.getKey())) {
                continue;
            }
            NavigableSet<byte[]> qualifiers = wanted == null ? null : wanted.get(family.getKey());
            for (Cell cell : family.getValue().values()) {
                if (qualifiers != null && !qualifiers.contains(CellUtil.cloneQualifier(cell))) {
                    continue;
                }
                if (filter == null) {
                    cells.add(cell);
                    continue;
                }
                if (seekTo != null && KeyValue.COMPARATOR.compare(cell, seekTo) < 0) {
                    continue;
                }
                seekTo = null;
                if (filter.filterAllRemaining()) {
                    break scan;
                }
                switch (filter.filterKeyValue(cell)) {
                    case INCLUDE:
                    case INCLUDE_AND_NEXT_COL:
                        cells.add(filter.transformCell(cell));
                        break;
                    case NEXT_ROW:
                        break scan;
                    case SEEK_NEXT_USING_HINT:
                        seekTo = filter.getNextCellHint(cell);
                        break;
                    default:
                        // SKIP, NEXT_COL: one version per cell, so both move to the next cell
                        break;
                }
            }
        }
        if (filter != null) {
            filter.filterRowCells(cells);
            if (filter.hasFilterRow() && filter.filterRow()) {
                cells.clear();
            }
        }
        return Result.create(cells);
    }
}
