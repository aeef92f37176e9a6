/*
 * Owns the app's single SQLite database file, opened at schema version 6 with write-ahead logging,
 * and keeps its fourteen tables and their indexes in step with the column arrays that the adapter
 * and DAO classes publish. Each array holds {name, type} rows, from which createTable builds its
 * CREATE TABLE statement. On a new file, onCreate makes each missing table and its indexes in one
 * transaction. On a version bump, onUpgrade also rebuilds every table: it adds missing columns,
 * copies the rows into a table built from the current array and restores the saved indexes, then
 * runs onCreate again.
 */
package customer.state;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;

import customer.database.AccountAdapter;
import customer.database.ChatMessageAdapter;
import customer.database.ChatSessionDao;
import customer.database.CommonAddressDao;
import customer.database.EntityDao;
import customer.database.EntityMemberAdapter;
import customer.database.FileUploadTable;
import customer.database.FollowAdapter;
import customer.database.HelperMessageAdapter;
import customer.database.MomentsMessageAdapter;
import customer.database.PreMessageAdapter;
import customer.database.PublicMessageDao;
import customer.database.PublicMessageSessionAdapter;
import customer.database.SavedMessageDao;

import java.util.ArrayList;

/**
 * Data OpenHelper
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Built lazily by getInstance. All callers share it and so share the database it opens.
     */
    private static DatabaseHelper instance = null;

    /**
     * Synchronized, so two threads making the first call at once cannot build two helpers. It uses
     * the application context, so the helper holds no activity.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(WNBaseApplication.getAppContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {

        // File name and schema version. Raising the 6 makes the framework call onUpgrade the next
        // time an existing file is opened.
        super(context, "weineighbordb", null, 6);
    }

    /**
     * Creates each table that sqlite_master does not list yet. It adds that table's indexes only
     * when createTable reports it made the table just now, so a table that already exists keeps
     * the indexes it has. Index columns are picked by row position in each column array, so
     * reordering an array changes which columns get indexed.
     */
    private void createTables(SQLiteDatabase db) {
        //account table
        if (!tableExists(db, "wn_account")) {
            if (createTable(db, "wn_account", AccountAdapter.ACCOUNT_COLUMNS)) {
                // Unique single-column index on the array's second column, named
                // wn_account_<column>_index by createIndex.
                createIndex(db, "wn_account", AccountAdapter.ACCOUNT_COLUMNS[1][0], true);
            }
        }

        //file upload task table
        if (!tableExists(db, "wn_file_upload_task")) {
            if (createTable(db, "wn_file_upload_task", FileUploadTable.columns)) {
                createIndex(db, "wn_file_upload_task", FileUploadTable.columns[1][0], true);
            }
        }

        //entity table
        if (!tableExists(db, "wn_entity")) {
            if (createTable(db, "wn_entity", EntityDao.COLUMNS)) {
                createIndex(db, "wn_entity", EntityDao.COLUMNS[1][0], true);
            }
        }

        //entity follow table
        if (!tableExists(db, "wn_account_follow")) {
            if (createTable(db, "wn_account_follow", FollowAdapter.FOLLOW_COLUMNS)) {
                // Unique index over the second and third follow columns, so the same pair cannot
                // be stored twice. The index is named wn_account_follow_Follow_Entity_index.
                String[] indexColumns = new String[2];
                indexColumns[0] = FollowAdapter.FOLLOW_COLUMNS[1][0];
                indexColumns[1] = FollowAdapter.FOLLOW_COLUMNS[2][0];
                createCompositeIndex(db, "wn_account_follow", "Follow_Entity", indexColumns, true);
            }
        }

        //chat session table
        if (!tableExists(db, "wn_chat_session")) {
            if (createTable(db, "wn_chat_session", ChatSessionDao.COLUMNS)) {
                String[] indexColumns = new String[2];
                indexColumns[0] = ChatSessionDao.COLUMNS[1][0];
                indexColumns[1] = ChatSessionDao.COLUMNS[2][0];
                createCompositeIndex(db, "wn_chat_session", "last_msg_time_desc_index", indexColumns, false);
            }
        }

        //session message table
        if (!tableExists(db, "wn_chat_messages")) {
            if (createTable(db, "wn_chat_messages", ChatMessageAdapter.CHAT_MESSAGE_COLUMNS)) {
                String[] indexColumns = new String[2];
                indexColumns[0] = ChatMessageAdapter.CHAT_MESSAGE_COLUMNS[1][0];
                indexColumns[1] = ChatMessageAdapter.CHAT_MESSAGE_COLUMNS[2][0];
                createCompositeIndex(db, "wn_chat_messages", "create_date_desc_index", indexColumns, false);
            }
        }

        //public message table
        if (!tableExists(db, "wn_public_message")) {
            if (createTable(db, "wn_public_message", PublicMessageDao.columns)) {
                String[] indexColumns = new String[3];
                indexColumns[0] = PublicMessageDao.columns[1][0];
                indexColumns[1] = PublicMessageDao.columns[2][0];
                indexColumns[2] = PublicMessageDao.columns[3][0];
                createCompositeIndex(db, "wn_public_message", "public_msg_update_time_desc_index", indexColumns, false);
            }
        }

        //public message session table
        if (!tableExists(db, "wn_entity_public_message_session")) {
            if (createTable(db, "wn_entity_public_message_session", PublicMessageSessionAdapter.columns)) {
                String[] indexColumns = new String[2];
                indexColumns[0] = PublicMessageSessionAdapter.columns[1][0];
                indexColumns[1] = PublicMessageSessionAdapter.columns[2][0];
                createCompositeIndex(db, "wn_entity_public_message_session", "last_entity_public_msg_time_desc_index", indexColumns, false);
            }
        }

        //save message table
        if (!tableExists(db, "wn_saved_message")) {
            if (createTable(db, "wn_saved_message", SavedMessageDao.columns)) {
                String[] indexColumns = new String[2];
                indexColumns[0] = SavedMessageDao.columns[1][0];
                // Unlike the other tables, this index takes the second column first and the first
                // column second.
                indexColumns[1] = SavedMessageDao.columns[0][0];
                createCompositeIndex(db, "wn_saved_message", "saved_msg_update_time_desc_index", indexColumns, false);
            }
        }

        //pre sent message table
        if (!tableExists(db, "wn_pre_message")) {
            if (createTable(db, "wn_pre_message", PreMessageAdapter.columns)) {
                String[] indexColumns = new String[3];
                indexColumns[0] = PreMessageAdapter.columns[1][0];
                indexColumns[1] = PreMessageAdapter.columns[2][0];
                indexColumns[2] = PreMessageAdapter.columns[3][0];
                createCompositeIndex(db, "wn_pre_message", "pre_msg_message_id_index", indexColumns, false);

                // The same array is refilled for a second index. This works because
                // createCompositeIndex has already joined the first set into its SQL string. Only
                // the third member changes, from column 3 to column 4.
                indexColumns[0] = PreMessageAdapter.columns[1][0];
                indexColumns[1] = PreMessageAdapter.columns[2][0];
                indexColumns[2] = PreMessageAdapter.columns[4][0];
                createCompositeIndex(db, "wn_pre_message", "pre_msg_update_time_desc_index", indexColumns, false);
            }
        }

        //entity member table
        if (!tableExists(db, "wn_entity_member")) {
            if (createTable(db, "wn_entity_member", EntityMemberAdapter.columns)) {
                String[] indexColumns = new String[3];
                indexColumns[0] = EntityMemberAdapter.columns[1][0];
                indexColumns[1] = EntityMemberAdapter.columns[2][0];
                indexColumns[2] = EntityMemberAdapter.columns[3][0];
                createCompositeIndex(db, "wn_entity_member", "entity_member_id_index", indexColumns, false);

                indexColumns[0] = EntityMemberAdapter.columns[1][0];
                indexColumns[1] = EntityMemberAdapter.columns[2][0];
                indexColumns[2] = EntityMemberAdapter.columns[4][0];
                createCompositeIndex(db, "wn_entity_member", "entity_member_update_time_desc_index", indexColumns, false);
            }
        }

        //common address table
        if (!tableExists(db, "wn_common_address")) {
            if (createTable(db, "wn_common_address", CommonAddressDao.COLUMNS)) {
                String[] indexColumns = new String[3];
                indexColumns[0] = CommonAddressDao.COLUMNS[1][0];
                indexColumns[1] = CommonAddressDao.COLUMNS[2][0];
                indexColumns[2] = CommonAddressDao.COLUMNS[3][0];
                createCompositeIndex(db, "wn_common_address", "common_address_index", indexColumns, false);
            }
        }

        //moments message table
        if (!tableExists(db, "wn_moments_message")) {
            if (createTable(db, "wn_moments_message", MomentsMessageAdapter.columns)) {
                String[] indexColumns = new String[2];
                indexColumns[0] = MomentsMessageAdapter.columns[1][0];
                indexColumns[1] = MomentsMessageAdapter.columns[3][0];
                // Unique over columns 1 and 3 of the moments array, so a second row with the same
                // pair breaks the constraint.
                createCompositeIndex(db, "wn_moments_message", "moments_message_account_index", indexColumns, true);
            }
        }

        //helper message table
        if (!tableExists(db, "wn_helper_message")) {
            if (createTable(db, "wn_helper_message", HelperMessageAdapter.columns)) {
                String[] indexColumns = new String[2];
                indexColumns[0] = HelperMessageAdapter.columns[1][0];
                indexColumns[1] = HelperMessageAdapter.columns[3][0];
                createCompositeIndex(db, "wn_helper_message", "helper_message_account_index", indexColumns, true);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("WNDBHelper", "Create database and tables");

        // If creating fails, setTransactionSuccessful is skipped, so the whole transaction rolls
        // back; the error is neither rethrown nor logged. The outer catch also absorbs failures of
        // beginTransaction or endTransaction.
        try {
            db.beginTransaction();
            try {
                createTables(db);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                return;
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Brings one existing table in line with newTable while keeping its rows. It reads the current
     * column names from a one-row query, adds each newTable column the table lacks, then has
     * recreateTable copy the data into a freshly built table. The columns must be added first so
     * that recreateTable's INSERT ... SELECT can name every newTable column in the old table. If
     * the query fails, for example because the table does not exist, nothing changes.
     */
    private void rebuildTable(SQLiteDatabase db, String tableName, String[][] newTable) throws SQLException {
        String[][] currentTable;
        Cursor cursor;
        try {
            String querySql = "SELECT * FROM " + tableName + " LIMIT 1";

            cursor = db.rawQuery(querySql, null);
        } catch (Exception ex) {
            return;
        }

        currentTable = new String[cursor.getColumnCount()][2];

        String[] columnNames = cursor.getColumnNames();

        for (int i = 0; i < currentTable.length; i++) {
            currentTable[i][0] = columnNames[i];
            currentTable[i][1] = "";
        }

        cursor.close();

        // Returns the missing {name, type} pairs. When none are missing it returns two empty
        // arrays, which the length check below skips.
        String[][] newColumns = diffColumns(currentTable, newTable);
        for (int i = 0; i < newColumns.length; i++) {
            if (newColumns[i] != null && newColumns[i].length > 1) {
                // The empty default means the added column gets no DEFAULT clause, so existing
                // rows hold NULL in it.
                addColumn(db, tableName, newColumns[i][0], newColumns[i][1], "");
            }
        }

        // Runs even when no column was added, so every upgrade copies each table. Columns the
        // table has but newTable lacks are left out of the copy and so are dropped.
        recreateTable(db, tableName, newTable);
    }

    /**
     * createTables runs first so that tables new in this version exist before the rebuild pass
     * reaches them. Only an SQLException from the rebuild is caught here and rolls the transaction
     * back. Any other exception skips setTransactionSuccessful, so endTransaction still rolls
     * back, and is then logged by the outer catch. The finally block calls onCreate in every case,
     * which opens its own transaction and creates whatever is still missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.i("WNDBHelper",
                    "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will persist Stories and Parts but destroy all other data");

            db.beginTransaction();
            try {
                createTables(db);

                rebuildTable(db, "wn_file_upload_task", FileUploadTable.columns);
                rebuildTable(db, "wn_account", AccountAdapter.ACCOUNT_COLUMNS);
                rebuildTable(db, "wn_entity", EntityDao.COLUMNS);
                rebuildTable(db, "wn_account_follow", FollowAdapter.FOLLOW_COLUMNS);
                rebuildTable(db, "wn_chat_session", ChatSessionDao.COLUMNS);
                rebuildTable(db, "wn_chat_messages", ChatMessageAdapter.CHAT_MESSAGE_COLUMNS);
                rebuildTable(db, "wn_public_message", PublicMessageDao.columns);
                rebuildTable(db, "wn_entity_public_message_session", PublicMessageSessionAdapter.columns);
                rebuildTable(db, "wn_saved_message", SavedMessageDao.columns);
                rebuildTable(db, "wn_pre_message", PreMessageAdapter.columns);
                rebuildTable(db, "wn_entity_member", EntityMemberAdapter.columns);
                rebuildTable(db, "wn_common_address", CommonAddressDao.COLUMNS);
                rebuildTable(db, "wn_moments_message", MomentsMessageAdapter.columns);
                rebuildTable(db, "wn_helper_message", HelperMessageAdapter.columns);

                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                Log.e("WNDBHelper", "DB Upgrade Table failed");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.e("WNDBHelper", "onUpgrade exception, DB version: ");
        } finally {
            Log.w("WNDBHelper", "Call onCreate for new columns and tables");
            onCreate(db);
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Write-ahead logging lets reads go on while a write is in progress. The call is skipped
        // below API 11, which lacks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.enableWriteAheadLogging();
        }
    }

    /**
     * Builds "CREATE TABLE name (col type,col type);" from the {name, type} rows and closes the
     * list after the last row. For example, {{"_id","INTEGER PRIMARY KEY"},{"name","TEXT"}} gives
     * CREATE TABLE t (_id INTEGER PRIMARY KEY,name TEXT);. The type cell is inserted verbatim, so
     * it may carry constraints. The method returns false without running SQL when the table
     * already exists; createTables relies on this to decide whether to add indexes.
     */
    public boolean createTable(SQLiteDatabase db, String tableName, String[][] columns)
            throws SQLException {

        boolean result = false;

        if (!tableExists(db, tableName)) {
            String createSql = "CREATE TABLE " + tableName + " (";

            for (int i = 0; i < columns.length; i++) {
                createSql += columns[i][0] + " " + columns[i][1]
                        + ((i == columns.length - 1) ? ");" : ",");
            }

            db.execSQL(createSql);
            result = true;
        }

        return result;
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless. The name is derived as <table>_<column>_index,
     * for example wn_entity_x_index for column x of wn_entity.
     */
    public void createIndex(SQLiteDatabase db, String tableName, String column, boolean unique)
            throws SQLException {

        String sql = "CREATE" + (unique ? " UNIQUE " : " ") + "INDEX IF NOT EXISTS " + tableName
                + "_" + column + "_index" + " ON " + tableName + " (" + column + ")";

        db.execSQL(sql);
    }

    /**
     * create composite db table index
     * @param db database
     * @param tableName table name
     * @param indexName index name
     * @param columns columns name
     * @param uniqueFlag index property
     * @throws SQLException
     */
    public void createCompositeIndex(SQLiteDatabase db, String tableName, String indexName, String[] columns, boolean uniqueFlag) throws SQLException
    {
        // Columns are joined with commas in array order, which sets the key order of the index.
        // The final name wraps indexName as <table>_<indexName>_index.
        String indexColumns = TextUtils.join(",", columns);
        String sql = "CREATE" + (uniqueFlag ? " UNIQUE " : " ") + "INDEX IF NOT EXISTS " + tableName
                + "_" + indexName + "_index" + " ON " + tableName + " (" + indexColumns + ")";

        db.execSQL(sql);
    }
    /**
     * sqlite_master also lists the table's indexes under the same tbl_name; DISTINCT collapses
     * them to one row, so any row means the name is known.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        boolean result = true;

        Cursor cursor = db.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[]{tableName}
        );

        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
        } else {
            cursor.close();
            result = false;
        }

        return result;
    }

    /**
     * Returns the {name, type} rows of newTable whose names are not in currentTable, in newTable
     * order; containsColumn compares names case-sensitively. When one or two columns are missing,
     * toArray reuses the two-slot seed array. With one column, the slot after it is set to null,
     * so callers must check for null entries.
     */
    private String[][] diffColumns(String[][] currentTable, String[][] newTable) {
        ArrayList<String[]> columns = new ArrayList<String[]>();
        String[][] result = {new String[0], new String[0]};

        for (int i = 0; i < newTable.length; i++) {
            if (!containsColumn(newTable[i][0], currentTable)) {
                String[] column = {newTable[i][0], newTable[i][1]};
                columns.add(column);
            }
        }

        if (columns != null && columns.size() > 0) {
            result = columns.toArray(result);
        }

        return result;
    }

    private boolean containsColumn(String column, String[][] table) {
        boolean result = false;

        for (int i = 0; i < table.length; i++) {
            if (column.equals(table[i][0])) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Adds one column with ALTER TABLE ... ADD COLUMN. A non-empty default is wrapped in single
     * quotes as a string literal.
     */
    private void addColumn(SQLiteDatabase db, String tableName, String columnName, String columnType, String defaultValue) {
        String addColumnSql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType;
        if (defaultValue != null && defaultValue != "") {
            addColumnSql += " DEFAULT '" + defaultValue + "'";
        }
        db.execSQL(addColumnSql);
    }

    /**
     * Saves the table's CREATE INDEX statements first. Renaming carries the indexes over to the
     * _old table, and dropping that table deletes them, so replaying the saved SQL rebuilds them
     * under the same names on the new table. Automatic indexes from UNIQUE or PRIMARY KEY
     * constraints have NULL sql and are rebuilt by createTable instead. The copy needs every
     * newTable column to exist in the old table, which rebuildTable ensures beforehand.
     */
    private void recreateTable(SQLiteDatabase db, String tableName, String[][] newTable) {
        ArrayList<String> indexSqls = new ArrayList<String>();
        Cursor indexCursor = db.rawQuery(
                "select sql from sqlite_master where type = 'index' and tbl_name = ? and sql is not null",
                new String[]{tableName}
        );
        while (indexCursor.moveToNext()) {
            indexSqls.add(indexCursor.getString(0));
        }
        indexCursor.close();

        String renameSql = "ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;";
        db.execSQL(renameSql);

        createTable(db, tableName, newTable);

        // Comma-separated newTable names, used both as the target list and in the SELECT, so
        // values land in columns of the same name whatever their position.
        String columns = "";
        for (int i = 0; i < newTable.length; i++) {
            if (newTable[i] != null && newTable[i].length > 0) {
                columns += newTable[i][0] + ((i == newTable.length - 1) ? "" : ",");
            }
        }

        String transferSql = "INSERT INTO " + tableName + "(" + columns + ") SELECT " + columns + " FROM " + tableName + "_old;";
        db.execSQL(transferSql);

        String dropSql = "DROP TABLE " + tableName + "_old" + ";";
        db.execSQL(dropSql);

        for (String indexSql : indexSqls) {
            db.execSQL(indexSql);
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return
                super.getWritableDatabase();

    }
}
