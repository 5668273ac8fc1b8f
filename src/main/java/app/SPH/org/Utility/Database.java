/*
 * Stores app data in a SQLite database named after the app's package and creates the patdata,
 * sysdata, alarmdata and friends tables when the database is first created. Each insert, delete,
 * update and search overload turns its arrays into SQL text. Each ends in one method per operation
 * that takes the static LOCK, opens the database, runs the statement and closes it again. Values
 * are single-quoted with inner quotes doubled, while table names, column names and where clauses
 * go in as given. The static getters read sysdata and fall back to string resources.
 */
package app.SPH.org.Utility;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.SPH.org.R;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Database extends SQLiteOpenHelper {
    /**
     * Status codes returned by delete and update: CMD_SUCCESS when execSQL ran without an
     * SQLException, CMD_FAILED when it threw one.
     */
    public static final int CMD_SUCCESS = 0;
    public static final int CMD_FAILED = 1;

    /**
     * Removes the whole database file, whose name is the same package name the constructor passes
     * to the helper; holding LOCK keeps it from running in the middle of a statement issued by
     * this class.
     */
    public static void DeleteDatabase(Context context) {
        LOCK.lock();
        try {
            context.deleteDatabase(context.getPackageName());
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * One lock shared by every instance and by the static methods, so statements from different
     * Database objects run one at a time. It must be reentrant because insert calls search while
     * already holding it, and search locks it again.
     */
    private static final Lock LOCK = new ReentrantLock();

    public Database(Context context) {
        super(context, context.getPackageName(), null, 1);
        // Opening the database here makes the helper run onCreate on first use, so the tables
        // exist before any other method is called.
        LOCK.lock();
        try {
            getWritableDatabase();
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each CREATE TABLE text is built in the one StringBuilder, which is cleared before reuse.
        // Every table starts with an autoincrement no column, so SELECT * returns no as column 0,
        // which insert relies on for its return value.
        final StringBuilder sb = new StringBuilder();

        sb.delete(0, sb.length());
        // Inserting a patdata row without a value for any NOT NULL column fails with SQLException,
        // which insert reports as a null result.
        sb.append("CREATE TABLE ")
                .append("patdata")
                .append(" ( ")
                .append("no")
                .append("  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                .append("issave")
                .append(" INTEGER NOT NULL, ")
                .append("deptid")
                .append(" TEXT NOT NULL, ")
                .append("deptname")
                .append(" TEXT NOT NULL, ")
                .append("opddate")
                .append(" TEXT NOT NULL, ")
                .append("opdtime")
                .append(" TEXT NOT NULL, ")
                .append("estitime")
                .append(" TEXT NOT NULL, ")
                .append("roomid")
                .append(" TEXT NOT NULL, ")
                .append("roomname")
                .append(" TEXT NOT NULL, ")
                .append("roomlocation")
                .append(" TEXT, ")
                .append("pointid")
                .append(" TEXT, ")
                .append("spointid")
                .append(" TEXT, ")
                .append("doctorid")
                .append(" TEXT NOT NULL, ")
                .append("doctorname")
                .append(" TEXT NOT NULL, ")
                .append("subdoctorid")
                .append(" TEXT , ")
                .append("subdoctorname")
                .append(" TEXT , ")
                .append("regnumber")
                .append(" TEXT, ")
                .append("memo")
                .append(" TEXT, ")
                .append("isfirst")
                .append(" TEXT , ")
                .append("name")
                .append(" TEXT NOT NULL, ")
                .append("id")
                .append(" TEXT NOT NULL, ")
                .append("birthday")
                .append(" TEXT NOT NULL, ")
                .append("telephone")
                .append(" TEXT, ")
                .append("cellphone")
                .append(" TEXT, ")
                .append("address")
                .append(" TEXT, ")
                .append("others")
                .append(" TEXT ); ");
        final String STR_CREATE_VISITRECORDS = sb.toString();
        db.execSQL(STR_CREATE_VISITRECORDS);


        sb.delete(0, sb.length());
        sb.append("CREATE TABLE ")
                .append("sysdata")
                .append(" ( ")
                .append("no")
                .append("  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                .append("hos_id")
                .append(" TEXT NOT NULL, ")
                .append("hos_name")
                .append(" TEXT NOT NULL, ")
                .append("language")
                .append(" TEXT NOT NULL, ")
                .append("autoweak")
                .append(" TEXT NOT NULL, ")
                .append("autosave")
                .append(" TEXT NOT NULL, ")
                .append("autoad")
                .append(" TEXT NOT NULL, ")
                .append("others")
                .append(" TEXT ); ");
        final String STR_CREATE_SYSTEM = sb.toString();
        db.execSQL(STR_CREATE_SYSTEM);

        sb.delete(0, sb.length());

        sb.delete(0, sb.length());
        // Here only deptid, deptname, opddate, opdtime, roomid, doctorid and isweak are NOT NULL,
        // so name, id and birthday may be left out, unlike in patdata.
        sb.append("CREATE TABLE ")
                .append("alarmdata")
                .append(" ( ")
                .append("no")
                .append("  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                .append("deptid")
                .append(" TEXT NOT NULL, ")
                .append("deptname")
                .append(" TEXT NOT NULL, ")
                .append("opddate")
                .append(" TEXT NOT NULL, ")
                .append("opdtime")
                .append(" TEXT NOT NULL, ")
                .append("estitime")
                .append(" TEXT, ")
                .append("roomid")
                .append(" TEXT NOT NULL, ")
                .append("roomname")
                .append(" TEXT, ")
                .append("roomlocation")
                .append(" TEXT, ")
                .append("doctorid")
                .append(" TEXT NOT NULL, ")
                .append("doctorname")
                .append(" TEXT, ")
                .append("subdoctorname")
                .append(" TEXT, ")
                .append("regnumber")
                .append(" TEXT, ")
                .append("memo")
                .append(" TEXT, ")
                .append("isfirst")
                .append(" TEXT, ")
                .append("isweak")
                .append(" TEXT NOT NULL, ")
                .append("weaktime")
                .append(" TEXT, ")
                .append("name")
                .append(" TEXT , ")
                .append("id")
                .append(" TEXT,")
                .append("birthday")
                .append(" TEXT,")
                .append("others")
                .append(" TEXT ); ");
        final String STR_CREATE_ALARMPUSH = sb.toString();
        db.execSQL(STR_CREATE_ALARMPUSH);


        sb.delete(0, sb.length());

        // friends repeats patdata's name, id, birthday, telephone, cellphone, address and others
        // columns, with name, id and birthday required.
        sb.append("CREATE TABLE ")
                .append("friends")
                .append(" ( ")
                .append("no")
                .append("  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                .append("name")
                .append(" TEXT NOT NULL, ")
                .append("id")
                .append(" TEXT NOT NULL, ")
                .append("birthday")
                .append(" TEXT NOT NULL, ")
                .append("telephone")
                .append(" TEXT, ")
                .append("cellphone")
                .append(" TEXT, ")
                .append("address")
                .append(" TEXT, ")
                .append("others")
                .append(" TEXT ); ");

        final String STR_CREATE_FRIENDS = sb.toString();
        db.execSQL(STR_CREATE_FRIENDS);


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /*
         * I do nothing in this procedure
			 */
    }

    /**
     * Inserts values positionally into the table's columns in declared order, since no column list
     * is written. The count must match the table's column count, or the SQLException makes the
     * result null.
     */
    public String insert(String tableName, String[] values) {
        return insert(tableName, null, values);
    }

    public String insert(String tableName, String column, String value) {
        String[] columns = new String[1], values = new String[1];
        columns[0] = column;
        values[0] = value;
        return insert(tableName, columns, values);
    }

    /**
     * Builds INSERT INTO table(c1,c2) VALUES ('v1', NULL): a null value becomes NULL, and every
     * other value is quoted after SqliteEscape. For example, columns {name,id,birthday} with
     * values {a, b, x'y} give INSERT INTO friends(name,id,birthday) VALUES ('a', 'b', 'x''y'). An
     * SQLException gives null.
     */
    public String insert(String tableName, String[] columns, String[] values) {
        int index = 0;
        final StringBuilder sb = new StringBuilder();

        sb.append("INSERT INTO ").append(tableName);

        if (columns != null) {
            for (index = 0; index < columns.length; index++) {
                if (index == 0)
                    sb.append("(");
                else
                    sb.append(",");
                sb.append(columns[index]);
            }
            sb.append(")");
        }

        // The values loop runs independently of columns, so both arrays must have equal lengths
        // for valid SQL. An empty values array yields text that fails to parse, and so a null
        // return.
        for (index = 0; index < values.length; index++) {
            if (index == 0) {
                sb.append(" VALUES (");
            } else {
                sb.append(", ");
            }

            if (values[index] == null) {
                sb.append("NULL");
            } else {
                sb.append("'");
                sb.append(SqliteEscape(values[index]));
                sb.append("'");
            }
        }
        sb.append(")");

        LOCK.lock();
        try {
            final SQLiteDatabase db = getWritableDatabase();
            try {
                db.execSQL(sb.toString());
            } catch (SQLException sqle) {
                db.close();
                Log.e("SQLException", sqle.toString());
                return null;
            }
            db.close();
            // Returns the first column of the last row this query gives back for the same column/value
            // pairs. With columns null every row matches. If nothing is found, or the insert failed,
            // the result is null. It runs before LOCK is released, so no other insert comes between.
            final String[][] info = search(tableName, columns, values);
            // Column 0 is no because this search selects *, so the caller gets the row key as a
            // string.
            if (info == null)
                return null;
            else
                return info[info.length - 1][0];
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Deletes every row: the null column becomes a null columns array below, which means no WHERE
     * clause.
     */
    public int delete(String table) {
        return delete(table, null, "");
    }

    public int delete(String table, String column, String value) {
        return delete(table, column == null ? null : new String[]{column},
                new String[]{value});
    }

    /**
     * Joins column = 'value' pairs with AND, using IS NULL for null values; values must be at
     * least as long as columns. For example, {deptid, opddate} with {"A", null} gives WHERE deptid
     * = 'A' AND opddate IS NULL. An empty columns array produces a bare WHERE and so CMD_FAILED.
     */
    public int delete(String table, String[] columns, String[] values) {
        int index = 0;
        final StringBuilder sb = new StringBuilder();

        if (columns != null) {
            for (index = 0; index < columns.length; index++) {
                if (index > 0) {
                    sb.append(" AND ");
                }
                sb.append(columns[index]);
                if (values[index] == null) {
                    sb.append(" IS NULL");
                } else {
                    sb.append(" = '");
                    sb.append(SqliteEscape(values[index]));
                    sb.append("'");
                }
            }

            return delete(table, "WHERE " + sb.toString());
        } else
            return delete(table, "");
    }

    /**
     * whereClause must include its WHERE keyword, and a null or empty clause deletes all rows.
     * CMD_FAILED comes only from SQLException; other exceptions propagate after the finally
     * releases LOCK.
     */
    public int delete(String tableName, String whereClause) {

        final StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM ").append(tableName);

        if (whereClause != null && whereClause.length() > 0) {
            sb.append(" ");
            sb.append(whereClause);
        }

        LOCK.lock();
        try {
            final SQLiteDatabase db = getWritableDatabase();
            try {
                db.execSQL(sb.toString());
            } catch (SQLException sqle) {
                db.close();
                Log.e("SQLException", sqle.toString());
                return CMD_FAILED;
            }
            db.close();
        } finally {
            LOCK.unlock();
        }

        return CMD_SUCCESS;
    }

    /**
     * The convenience forms wrap single columns and where pairs in one-element arrays. A null
     * whereColumn means no WHERE clause, so every row of the table is updated.
     */
    public int update(String table, String column, String value,
                      String whereColumn, String whereValue) {
        String[] columns = new String[1];
        String[] values = new String[1];
        String[] _column = null;
        String[] _value = null;
        columns[0] = column;
        values[0] = value;

        if (whereColumn != null) {
            _column = new String[1];
            _value = new String[1];
            _column[0] = whereColumn;
            _value[0] = whereValue;
        }
        return update(table, columns, values, _column, _value);
    }

    public int update(String table, String column, String value,
                      String[] whereColumns, String[] whereValues) {
        String[] columns = new String[1];
        String[] values = new String[1];
        columns[0] = column;
        values[0] = value;

        return update(table, columns, values, whereColumns, whereValues);
    }

    public int update(String table, String[] columns, String[] values,
                      String whereColumn, String whereValue) {
        String[] _column = null;
        String[] _value = null;

        if (whereColumn != null) {
            _column = new String[1];
            _value = new String[1];
            _column[0] = whereColumn;
            _value[0] = whereValue;
        }
        return update(table, columns, values, _column, _value);
    }

    /**
     * Builds the WHERE text the same way as delete and search. Unlike delete, an empty
     * whereColumns array yields no WHERE at all, so every row is updated.
     */
    public int update(String table, String[] columns, String[] values,
                      String[] whereColumns, String[] whereValues) {
        int index = 0;
        StringBuilder whereStr = new StringBuilder();
        if (whereColumns != null) {
            for (index = 0; index < whereColumns.length; index++) {
                if (index > 0)
                    whereStr.append(" AND ");
                whereStr.append(whereColumns[index]);
                if (whereValues[index] == null) {
                    whereStr.append(" IS NULL");
                } else {
                    whereStr.append(" = '");
                    whereStr.append(SqliteEscape(whereValues[index]));
                    whereStr.append("'");
                }
            }
        }

        return update(table, columns, values,
                (whereStr.length() == 0) ? null : "WHERE " + whereStr.toString());
    }

    /**
     * Produces UPDATE table SET a = 'x', b = NULL, followed by the optional clause; columns must
     * be non-null and values at least as long. For example, update("sysdata", "language", "en",
     * "no", "0") runs UPDATE sysdata SET language = 'en' WHERE no = '0'.
     */
    public int update(String table, String[] columns, String[] values,
                      String whereClause) {
        int index = 0;
        final StringBuilder sb = new StringBuilder();

        sb.append("UPDATE ");
        sb.append(table);
        sb.append(" SET ");
        for (index = 0; index < columns.length; index++) {
            if (index > 0)
                sb.append(", ");
            sb.append(columns[index]);
            sb.append(" = ");
            if (values[index] == null) {
                sb.append("NULL");
            } else {
                sb.append("'");
                sb.append(SqliteEscape(values[index]));
                sb.append("'");
            }
        }
        if (whereClause != null && whereClause.length() > 0) {
            sb.append(" ");
            sb.append(whereClause);
        }

        LOCK.lock();
        try {
            final SQLiteDatabase db = getWritableDatabase();
            try {
                db.execSQL(sb.toString());
            } catch (SQLException sqle) {
                db.close();
                Log.e("SQLException", sqle.toString());
                return CMD_FAILED;
            }
            db.close();
        } finally {
            LOCK.unlock();
        }
        return CMD_SUCCESS;
    }

    /**
     * Returns every row with all columns; the next overload returns one column of all rows.
     */
    public String[][] search(String table) {
        return search(table, null, "");
    }

    public String[][] search(String table, String column) {
        return search(table, new String[]{column}, "");
    }

    public String[][] search(String table, String[] columns) {
        return search(table, columns, "");
    }

    /**
     * Matches rows whose columns equal the given values but selects every column, because the null
     * passed as columns means *. insert uses this to find the row it just added.
     */
    public String[][] search(String table, String[] columns, String[] values) {
        return search(table, null, columns, values);
    }

    /**
     * A null or empty whereColumns produces a null clause, so all rows are returned.
     */
    public String[][] search(String table, String[] columns,/*select*/
                             String[] whereColumns, String[] whereValues) {

        int index = 0;
        final StringBuilder sb = new StringBuilder();

        if (whereColumns != null) {
            for (index = 0; index < whereColumns.length; index++) {
                if (index > 0) {
                    sb.append(" AND ");
                }
                sb.append(whereColumns[index]);
                if (whereValues[index] == null) {
                    sb.append(" IS NULL");
                } else {
                    sb.append(" = '");
                    sb.append(SqliteEscape(whereValues[index]));
                    sb.append("'");
                }
            }
        }

        return search(table, columns, (sb.length() == 0) ? null : "WHERE " + sb.toString());
    }

    /**
     * The result is indexed [row][column] in cursor order, with every value read through
     * getString, so numbers come back as text and SQL NULL as null. No rows gives null rather than
     * an empty array, so callers must check before indexing.
     */
    public String[][] search(String table, String[] columns, String whereClause) {
        String[][] retVal = null;
        int index;

        final StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");

        if (columns == null) {
            sb.append("*");
        } else {
            for (index = 0; index < columns.length; index++) {
                if (index > 0)
                    sb.append(",");
                sb.append(columns[index]);
            }
        }

        sb.append(" FROM ").append(table);
        if (whereClause != null && whereClause.length() > 0) {
            sb.append(" ");
            sb.append(whereClause);
        }


        LOCK.lock();
        try {
            final SQLiteDatabase db = getReadableDatabase();
            final Cursor c = db.rawQuery(sb.toString(), null);
            if (c.getCount() > 0) {
                retVal = new String[c.getCount()][c.getColumnCount()];

                // The cursor is placed on the first row before the loop and advanced once per row,
                // which keeps the row index and cursor position in step. The column count is taken
                // from retVal[0], and every row has the same length.
                c.moveToFirst();
                for (index = 0; index < retVal.length; index++) {
                    for (int index2 = 0; index2 < retVal[0].length; index2++)
                        retVal[index][index2] = c.getString(index2);
                    c.moveToNext();
                }
            }
            c.close();
            db.close();
        } finally {
            LOCK.unlock();
        }
        return retVal;
    }

    /**
     * Runs any SQL text under LOCK. An SQLException is only logged, so the caller cannot tell
     * success from failure.
     */
    public void execSQL(String str) {
        LOCK.lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.execSQL(str);
            } catch (SQLException sqle) {
                db.close();
                Log.e("SQLException", sqle.toString());
            }
            db.close();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Reads the sysdata row whose no is '0' through the columns given by
     * Table.System.gethospitalcolumn(). If no such row exists, search returns null and the
     * indexing throws NullPointerException, which this method does not catch.
     */
    public String getHospital_ID() {
        return search("sysdata", Table.System.gethospitalcolumn(), new String[]{"no"}, new String[]{"0"})[0][0];
    }


    /**
     * Same query as getHospital_ID, taking the second selected column.
     */
    public String getHospital_Name() {
        return search("sysdata", Table.System.gethospitalcolumn(), new String[]{"no"}, new String[]{"0"})[0][1];
    }

    /**
     * Unlike the hospital getters, any failure here, including a missing row, is logged and gives
     * null.
     */
    private String getLanguage() {
        String tmp = null;
        try {
            tmp = search("sysdata", new String[]{"language"}, new String[]{"no"}, new String[]{"0"})[0][0];
        } catch (Exception e) {
            Log.d("getLanguage(con)", "資料庫讀取錯誤");
        }
        return tmp;
    }

    /**
     * Each call builds a new Database, which opens the database under LOCK. A null or empty stored
     * language is replaced by the R.string.language resource.
     */
    public static String getLanguage(Context con) {
        String tmp = new Database(con).getLanguage();
        if (tmp == null || tmp.length() <= 0) {
            tmp = con.getString(R.string.language);
        }
        return tmp;
    }

    /**
     * Falls back to R.string.hos_id only for a null or empty value; a missing sysdata row throws
     * from getHospital_ID before this check is reached.
     */
    public static String getHospital_ID(Context con) {
        String tmp = new Database(con).getHospital_ID();
        if (tmp == null || tmp.length() <= 0) {
            tmp = con.getString(R.string.hos_id);
        }
        return tmp;
    }

    /**
     * Doubles each single quote so a value stays inside its quoted literal; for example, it's
     * becomes it''s. A null keyWord would throw, which is why every caller tests for null first.
     */
    private String SqliteEscape(String keyWord) {
        keyWord = keyWord.replace("'", "''");
        return keyWord;
    }

}
