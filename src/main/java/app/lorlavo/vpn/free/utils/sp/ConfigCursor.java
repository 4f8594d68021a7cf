/*
 * Presents requested config keys and their string values as a Cursor for VpnConfigProvider.query.
 * The constructor copies the column names and, for each one, the value it maps to in the given map
 * into its own map, so later changes to the source map do not show through. Only getString returns
 * stored data; the numeric getters always yield 0 and isNull always yields false.
 */
package app.lorlavo.vpn.free.utils.sp;

import android.database.AbstractCursor;

import com.lorlavo.comm.utils.LogUtils;

import java.util.HashMap;

public class ConfigCursor extends AbstractCursor {

    private String[] columnNames;
    private HashMap<String, String> values = new HashMap<>();

    ConfigCursor(String[] inColumns, HashMap<String, String> inValues) {
        load(inColumns, inValues);
    }

    private void load(String[] inColumns, HashMap<String, String> inValues) {
        columnNames = new String[inColumns.length];
        // Copying keeps the cursor's columns independent of the caller's array.
        System.arraycopy(inColumns, 0, columnNames, 0, inColumns.length);
        for (int i = 0; i < inColumns.length; ++i) {
            String column = inColumns[i];
            // With a null map the columns still exist, but every getString lookup returns null.
            if (inValues != null) {
                String value = inValues.get(column);
                values.put(column, value);
            }
        }
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public int getCount() {
        // The count equals the number of requested columns.
        return columnNames != null ? columnNames.length : 0;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getString(int column) {
        // Indexes past the last column log a message and return an empty string instead of
        // throwing.
        if (column >= columnNames.length) {
            LogUtils.log("ConfigCursor Column Out Of Index");
            return "";
        }
        return values.get(columnNames[column]);
    }

    @Override
    public short getShort(int column) {
        return 0;
    }

    @Override
    public int getInt(int column) {
        return 0;
    }

    @Override
    public long getLong(int column) {
        return 0;
    }

    @Override
    public float getFloat(int column) {
        return 0;
    }

    @Override
    public double getDouble(int column) {
        return 0;
    }

    @Override
    public boolean isNull(int column) {
        return false;
    }

}
